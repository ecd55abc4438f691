/*
 * Gives the device one EC P-256 signing key pair inside the Android Keystore. publicKey exports
 * the public half and sign signs UTF-8 text with the private half. Both first call ensure, which
 * generates the pair under the fixed alias if it is absent. After reset deletes the entry, the
 * next call creates a new pair, so the public key changes.
 */
package expo.modules.linknative

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

// The phone's own EC P-256 signing key, kept in the Android Keystore under a
// fixed alias and created on first use.
object DeviceKey {
  private const val ALIAS = "welbenix-link-device"

  /**
   * Opens a fresh Keystore handle on each call; load(null) must run before any alias lookup.
   */
  private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  private fun ensure() {
    if (store().containsAlias(ALIAS)) return
    val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
    gen.initialize(
      KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_SHA256)
        .build(),
    )
    gen.generateKeyPair()
  }

  /** Base64 X.509 SubjectPublicKeyInfo. */
  fun publicKey(): String {
    ensure()
    val cert = store().getCertificate(ALIAS)
    return Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
  }

  /** Base64 ECDSA signature (ASN.1/DER) over [text]. */
  fun sign(text: String): String {
    ensure()
    val key = store().getKey(ALIAS, null) as PrivateKey
    val sig = Signature.getInstance("SHA256withECDSA")
    sig.initSign(key)
    sig.update(text.toByteArray(Charsets.UTF_8))
    return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
  }

  fun reset() {
    val ks = store()
    if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
  }
}
