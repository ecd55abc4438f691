package expo.modules.linknative

import android.content.Context
import android.util.Base64

import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import kotlin.text.Charsets

/**
 * "Local ADB" — speaks the plain ADB wire protocol to localhost:5555, authenticates with the
 * app's own persisted RSA keypair, and only runs commands that match a fixed allowlist
 * (except for the streamed shell).
 */
class AdbClient private constructor(private val ctx: Context) {

    companion object {
        @Volatile private var instance: AdbClient? = null
        fun get(ctx: Context): AdbClient = instance ?: synchronized(this) {
            instance ?: AdbClient(ctx.applicationContext).also { instance = it }
        }
        // A fresh (non-singleton) instance with its own socket and nextLocalId; the keypair
        // files in filesDir are shared.
        fun create(ctx: Context): AdbClient = AdbClient(ctx.applicationContext)
        fun portOpen(timeoutMs: Int = 800): Boolean = try {
            Socket().use { it.connect(InetSocketAddress(HOST, PORT), timeoutMs) }; true
        } catch (_: Exception) { false }

        private const val HOST = "127.0.0.1"
        private const val PORT = 5555
        private const val A_CNXN = 0x4E584E43
        private const val A_AUTH = 0x48545541
        private const val A_OPEN = 0x4E45504F
        private const val A_OKAY = 0x59414B4F
        private const val A_CLSE = 0x45534C43
        private const val A_WRTE = 0x45545257
        private const val A_STLS = 0x534C5453
        private const val AUTH_TOKEN = 1
        private const val AUTH_SIGNATURE = 2
        private const val AUTH_RSAPUBLICKEY = 3
        private const val VERSION = 0x01000000
        private const val MAX_DATA = 256 * 1024
        // 15-byte ASN.1 SHA1 DigestInfo prefix: 30 21 30 09 06 05 2B 0E 03 02 1A 05 00 04 14
        private val SHA1_PREFIX = byteArrayOf(0x30,0x21,0x30,0x09,0x06,0x05,0x2B,0x0E,0x03,0x02,0x1A,0x05,0x00,0x04,0x14)
    }

    private class Msg(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: OutputStream? = null
    private var nextLocalId = 1
    // Loaded or generated once, on first use.
    private val keyPair: KeyPair by lazy { loadOrCreateKey() }

    // --- persistent RSA 2048 keypair ---
    private fun loadOrCreateKey(): KeyPair {
        val priv = File(ctx.filesDir, "adbkey")     // PKCS#8 DER
        val pub = File(ctx.filesDir, "adbkey.der")  // X.509 SubjectPublicKeyInfo DER
        val kf = KeyFactory.getInstance("RSA")
        if (priv.exists() && pub.exists()) {
            try {
                return KeyPair(
                    kf.generatePublic(X509EncodedKeySpec(pub.readBytes())),
                    kf.generatePrivate(PKCS8EncodedKeySpec(priv.readBytes())),
                )
            } catch (_: Exception) { /* fall through and regenerate */ }
        }
        val gen = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        priv.writeBytes(gen.private.encoded)
        pub.writeBytes(gen.public.encoded)
        return gen
    }

    // adb public key: base64(RSA public key struct, 524 B little-endian) + " welbenix-link@car\0"
    private fun adbPublicKey(): ByteArray {
        val pub = keyPair.public as RSAPublicKey
        val n = pub.modulus
        val r = BigInteger.ONE.shiftLeft(32)
        val n0inv = n.mod(r).modInverse(r)
        val ninv = r.subtract(n0inv).toLong().toInt()                 // int32 (LE)
        val rr = BigInteger.ONE.shiftLeft(2048 * 2).mod(n)           // RR = 2^4096 mod n
        val buf = ByteBuffer.allocate(4 + 4 + 256 + 256 + 4).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(2048 / 32); buf.putInt(ninv); buf.put(littleEndian(n, 256)); buf.put(littleEndian(rr, 256))
        buf.putInt(pub.publicExponent.toInt())
        return (Base64.encodeToString(buf.array(), Base64.NO_WRAP) + " welbenix-link@car\u0000").toByteArray(Charsets.US_ASCII)
    }
    private fun littleEndian(v: BigInteger, size: Int): ByteArray {
        val be = v.toByteArray(); val le = ByteArray(size)
        var i = be.size - 1; var j = 0
        while (j < size && i >= 0) { le[j++] = be[i--] }   // reverse byte order, truncated/padded to size
        return le
    }

    // Sign the AUTH token: raw RSA over the SHA1 DigestInfo prefix followed by the token.
    private fun signToken(token: ByteArray): ByteArray {
        val sig = Signature.getInstance("NONEwithRSA")
        sig.initSign(keyPair.private)
        sig.update(SHA1_PREFIX)
        sig.update(token)
        return sig.sign()
    }

    // --- wire ---
    private fun send(cmd: Int, a0: Int, a1: Int, data: ByteArray = ByteArray(0)) {
        val out = output ?: throw IllegalStateException("not_connected")
        var sum = 0; for (b in data) sum += b.toInt() and 0xFF
        val h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(cmd).putInt(a0).putInt(a1).putInt(data.size).putInt(sum).putInt(cmd.inv()).array()
        out.write(h)
        if (data.isNotEmpty()) out.write(data)
        out.flush()
    }
    private fun read(): Msg {
        val inp = input ?: throw IllegalStateException("not_connected")
        val h = ByteArray(24); inp.readFully(h)
        val hb = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = hb.int; val a0 = hb.int; val a1 = hb.int; val len = hb.int
        if (len < 0 || len > 1024 * 1024) throw IllegalStateException("bad_length")
        val data = ByteArray(len); if (len > 0) inp.readFully(data)
        return Msg(cmd, a0, a1, data)
    }
    private fun close() { try { socket?.close() } catch (_: Exception) {}; socket = null; input = null; output = null }

    // --- connect: CNXN -> AUTH loop (signature first, then public key and wait for the user) -> CNXN ---
    @Synchronized
    fun connect(waitForUserMs: Long = 60_000): String {
        if (socket?.isConnected == true) return "ok"
        close()
        val s = Socket()
        try { s.connect(InetSocketAddress(HOST, PORT), 1500) } catch (_: Exception) { return "no_port" }
        s.soTimeout = 5000
        socket = s; input = DataInputStream(s.getInputStream().buffered()); output = s.getOutputStream()
        try {
            send(A_CNXN, VERSION, MAX_DATA, "host::\u0000".toByteArray())
            var doneSig = false; var donePub = false; val deadline = System.currentTimeMillis() + waitForUserMs
            while (true) {
                val m = try { read() } catch (_: SocketTimeoutException) {
                    // Keep waiting only while the user may still accept the public key.
                    if (donePub && System.currentTimeMillis() < deadline) continue
                    close(); return "denied"
                }
                when (m.cmd) {
                    A_CNXN -> return "ok"
                    A_STLS -> { close(); return "tls" }   // adbd asks for TLS, which this client doesn't speak
                    A_AUTH -> when (m.arg0) {
                        AUTH_TOKEN -> {
                            if (!doneSig) { send(A_AUTH, AUTH_SIGNATURE, 0, signToken(m.data)); doneSig = true }
                            else if (!donePub) { send(A_AUTH, AUTH_RSAPUBLICKEY, 0, adbPublicKey()); donePub = true }
                            else { close(); return "denied" }
                        }
                    }
                }
            }
        } catch (e: Exception) { close(); return "error:${e.javaClass.simpleName}" }
    }

    // --- allowlist of commands accepted by exec ---
    private val allowed: List<Regex> = listOf(
        Regex("^getprop( [A-Za-z0-9_.]+)?$"),
        Regex("^service list$"),
        Regex("^pm list (packages|features|libraries)( -[a-z0-9]+)*$"),
        Regex("^pm grant com\\.welbenix\\.link android\\.permission\\.[A-Z0-9_.]+$"),  // only this package + android.permission.*
        // No ".." segment, so a listing stays under its prefix.
        Regex("^ls( -[a-zA-Z]+)? /(sdcard|storage|system/framework|system/lib64|vendor/lib64|data/local/tmp)(?!.*/\\.\\.(/|$))[A-Za-z0-9_./-]*$"),
        Regex("^dumpsys -l$"),
        Regex("^dumpsys (package|meminfo) com\\.welbenix\\.link$"),
        Regex("^settings get (global|secure|system) [a-z0-9_]+$"),
        Regex("^(id|uname -a|date \\+%s|cat /proc/(version|meminfo))$"),
    )
    fun isAllowed(command: String) = allowed.any { it.matches(command) }

    // Runs an allowlisted shell command and collects its output.
    fun exec(command: String, timeoutMs: Long): Map<String, Any?> {
        if (!isAllowed(command)) return mapOf("ok" to false, "error" to "not_allowed", "output" to "")
        return execInternal(command, timeoutMs, MAX_DATA)
    }

    // Runs a shell command without the allowlist check; output is appended while under maxBytes.
    @Synchronized
    fun execInternal(command: String, timeoutMs: Long, maxBytes: Int): Map<String, Any?> {
        // A running stream reads this client's socket, so the command gets a connection of its own.
        if (streamThread?.isAlive == true)
            return create(ctx).run { try { execInternal(command, timeoutMs, maxBytes) } finally { close() } }
        val c = connect(); if (c != "ok") return mapOf("ok" to false, "error" to c, "output" to "")
        val local = nextLocalId++; val sb = StringBuilder(); var rem = 0
        val start = System.currentTimeMillis()
        try {
            send(A_OPEN, local, 0, "shell:$command\u0000".toByteArray())
            while (System.currentTimeMillis() - start < timeoutMs) {
                val m = try { read() } catch (_: SocketTimeoutException) { continue }
                if (m.arg1 != local && m.cmd != A_CNXN) continue
                when (m.cmd) {
                    A_OKAY -> { rem = m.arg0 }
                    A_WRTE -> { if (sb.length < maxBytes) sb.append(String(m.data, Charsets.UTF_8)); send(A_OKAY, local, m.arg0) }
                    A_CLSE -> { send(A_CLSE, local, m.arg0); return mapOf("ok" to true, "output" to sb.toString()) }
                }
            }
            if (rem != 0) send(A_CLSE, local, rem)
            return mapOf("ok" to false, "error" to "timeout", "output" to sb.toString())
        } catch (e: Exception) { close(); return mapOf("ok" to false, "error" to "error:${e.javaClass.simpleName}", "output" to sb.toString()) }
    }

    // --- streamed shell ---
    // Runs `command` without the allowlist check on a background thread, reporting each
    // complete output line through onLine until the remote closes the stream, the thread is
    // interrupted, or an error occurs; onEnd then receives the reason.
    @Volatile private var streamThread: Thread? = null

    fun startStream(
        command: String,
        onLine: (String) -> Unit,
        onEnd: (reason: String) -> Unit,
    ) {
        // Only one stream at a time: stop any previous one.
        stopStream()
        val t = Thread {
            var reason = "closed"
            try {
                val c = connect()
                if (c != "ok") { onEnd("connect:$c"); return@Thread }
                val local = nextLocalId++
                send(A_OPEN, local, 0, "shell:$command\u0000".toByteArray())
                val pending = StringBuilder()
                while (!Thread.currentThread().isInterrupted) {
                    val m = try { read() } catch (_: SocketTimeoutException) { continue }
                    if (m.arg1 != local) continue   // message for another stream — drop
                    when (m.cmd) {
                        A_WRTE -> {
                            pending.append(String(m.data, Charsets.UTF_8))
                            send(A_OKAY, local, m.arg0)
                            // Emit only complete lines; a partial trailing line stays buffered
                            // until a later WRTE completes it.
                            var nl = pending.indexOf("\n")
                            while (nl >= 0) {
                                val line = pending.substring(0, nl).trimEnd('\r')
                                pending.delete(0, nl + 1)
                                if (line.isNotEmpty()) onLine(line)
                                nl = pending.indexOf("\n")
                            }
                        }
                        A_CLSE -> break
                        // OKAY/unknown: ignore, keep reading
                    }
                }
                reason = "closed"
            } catch (e: Exception) {
                reason = "error:${e.javaClass.simpleName}"
            }
            // After a restart the socket is the new stream's; stopStream has closed this one's.
            if (streamThread === Thread.currentThread()) close()
            onEnd(reason)
        }
        t.isDaemon = true
        streamThread = t
        t.start()
    }

    fun stopStream() {
        streamThread?.interrupt()
        streamThread = null
        // Closing the socket also unblocks a pending read().
        close()
    }
}
