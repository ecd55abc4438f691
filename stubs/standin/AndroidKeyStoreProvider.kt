// Stand-in for the phone's AndroidKeyStore, a device service that this machine lacks: a JCA
// provider of that name, its keys kept in memory (a KeyStore, and an EC KeyPairGenerator that
// takes KeyGenParameterSpec: its alias and curve). What starts the app here installs it, as the
// platform does on a phone.
package standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the phone's AndroidKeyStore") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    // Only EC key pairs here; the phone's provider also generates RSA.
    put("KeyPairGenerator.EC", Generator::class.java.name)
  }

  companion object {
    /**
     * Entries live only in this process's memory, while the phone's keystore keeps them across
     * restarts.
     */
    private val keys = ConcurrentHashMap<String, KeyPair>()

    fun install() {
      if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
    }
  }

  /** The public key stands in a certificate, as a keystore entry's certificate carries it. */
  private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey() = key
    override fun getEncoded(): ByteArray = key.encoded
    override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
    override fun toString() = "KeyCertificate($key)"
  }

  class Store : KeyStoreSpi() {
    /**
     * The stream is ignored here, whereas the phone's keystore rejects a non-null one.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
    override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { KeyCertificate(it.public) }
    override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    /**
     * Importing a key throws here, though the phone's keystore supports it.
     */
    override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
  }

  class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
      throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")
    }

    override fun generateKeyPair(): KeyPair {
      val s = spec ?: throw IllegalStateException("not initialized")
      // Only the spec's alias and curve are used; purposes, digests and user-authentication rules
      // go unenforced, unlike on a phone.
      val pair = KeyPairGenerator.getInstance("EC").apply { initialize(s.algorithmParameterSpec) }.generateKeyPair()
      keys[s.keystoreAlias] = pair
      return pair
    }
  }
}
