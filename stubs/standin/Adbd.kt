// Stand-in for the phone's adbd on 127.0.0.1:5555, written from AdbClient's side of the wire: it
// sends an AUTH token, lets in a client whose signature verifies against a key it accepted, accepts
// an offered public key as the user would, and runs `shell:` commands with /bin/sh on this machine,
// streaming their output as WRTE and ending with CLSE. A command ends when its stream or socket
// closes. `env` is added to the commands' environment. Run by itself: `main` (see README).
package standin

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class Adbd(private val env: Map<String, String> = emptyMap()) : Closeable {
  /** Every shell command that reached this adbd, in order. */
  val commands: MutableList<String> = CopyOnWriteArrayList()
  /** The public keys that the "user" accepted. */
  val keys: MutableList<PublicKey> = CopyOnWriteArrayList()
  private val server = ServerSocket(5555, 50, InetAddress.getLoopbackAddress())

  init {
    thread(isDaemon = true, name = "adbd") {
      while (true) {
        val socket = try { server.accept() } catch (_: IOException) { break }
        thread(isDaemon = true) { Connection(socket).serve() }
      }
    }
  }

  override fun close() = server.close()

  private inner class Connection(private val socket: Socket) {
    private val out: OutputStream = socket.getOutputStream()
    private val processes = ConcurrentHashMap<Int, Process>()
    private val token = ByteArray(20)
    private var nextId = 1

    fun serve() {
      val input = DataInputStream(socket.getInputStream().buffered())
      try {
        while (true) {
          val header = ByteBuffer.wrap(ByteArray(24).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
          val cmd = header.int; val arg0 = header.int; val arg1 = header.int
          val data = ByteArray(header.int).also { input.readFully(it) }
          when (cmd) {
            CNXN -> sendToken()
            AUTH -> when (arg0) {
              AUTH_SIGNATURE -> if (keys.any { verifies(it, data) }) connected() else sendToken()
              AUTH_RSAPUBLICKEY -> { keys += adbKey(data); connected() }
            }
            OPEN -> open(arg0, String(data).trimEnd('\u0000').removePrefix("shell:"))
            CLSE -> processes.remove(arg1)?.let(::kill)
          }
        }
      } catch (_: IOException) {
      } finally {
        processes.values.forEach(::kill)
        socket.close()
      }
    }

    private fun send(cmd: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) = synchronized(out) {
      val sum = data.sumOf { it.toInt() and 0xFF }
      out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.size).putInt(sum).putInt(cmd xor -1).array())
      out.write(data)
      out.flush()
    }

    private fun sendToken() {
      SecureRandom().nextBytes(token)
      send(AUTH, AUTH_TOKEN, 0, token)
    }

    private fun connected() = send(CNXN, VERSION, MAX_DATA, "device::\u0000".toByteArray())

    // The client signs the SHA-1 DigestInfo prefix followed by the token with raw PKCS#1 RSA.
    private fun verifies(key: PublicKey, signature: ByteArray) = try {
      Signature.getInstance("NONEwithRSA").run {
        initVerify(key); update(SHA1_PREFIX); update(token); verify(signature)
      }
    } catch (_: Exception) { false }

    private fun open(local: Int, command: String) {
      commands += command
      val id = nextId++
      val process = ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true)
        .apply { environment().putAll(env) }.start()
      processes[id] = process
      send(OKAY, id, local)
      thread(isDaemon = true) {
        val buf = ByteArray(4096)
        try {
          process.inputStream.use { output ->
            while (true) {
              val n = output.read(buf)
              if (n < 0) break
              send(WRTE, id, local, buf.copyOf(n))
            }
          }
          process.waitFor()
          if (processes.remove(id) != null) send(CLSE, id, local)
        } catch (_: IOException) {
          processes.remove(id)?.let(::kill)
        }
      }
    }

    private fun kill(process: Process) {
      process.descendants().forEach { it.destroyForcibly() }
      process.destroyForcibly()
    }
  }

  companion object {
    private const val CNXN = 0x4E584E43
    private const val AUTH = 0x48545541
    private const val OPEN = 0x4E45504F
    private const val OKAY = 0x59414B4F
    private const val CLSE = 0x45534C43
    private const val WRTE = 0x45545257
    private const val AUTH_TOKEN = 1
    private const val AUTH_SIGNATURE = 2
    private const val AUTH_RSAPUBLICKEY = 3
    private const val VERSION = 0x01000000
    private const val MAX_DATA = 256 * 1024
    private val SHA1_PREFIX = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14)

    // An adb public key: base64 of {word count, n0inv, n (little-endian), rr, exponent}, a space, a name.
    private fun adbKey(data: ByteArray): PublicKey {
      val raw = ByteBuffer.wrap(Base64.getDecoder().decode(String(data).substringBefore(' ').trimEnd('\u0000')))
        .order(ByteOrder.LITTLE_ENDIAN)
      val bytes = raw.getInt(0) * 4
      val modulus = BigInteger(1, ByteArray(bytes) { raw.get(8 + bytes - 1 - it) })
      val exponent = BigInteger.valueOf(raw.getInt(8 + 2 * bytes).toLong())
      return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(modulus, exponent))
    }

    @JvmStatic
    fun main(args: Array<String>) {
      Adbd()
      println("adbd stand-in listening on 127.0.0.1:5555")
      Thread.currentThread().join()
    }
  }
}
