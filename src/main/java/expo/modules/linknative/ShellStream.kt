package expo.modules.linknative

import android.content.Context

/**
 * Runs ShellReader through app_process on its own ADB stream and keeps its output lines until
 * the next [snapshot].
 */
object ShellStream {
  private val lines = ArrayList<String>()
  @Volatile private var client: AdbClient? = null
  @Volatile private var running = false
  @Volatile private var reason: String? = null

  fun start(ctx: Context, args: List<String>) {
    stop()
    val command = "CLASSPATH=${ctx.applicationInfo.sourceDir} app_process /system/bin " +
      "expo.modules.linknative.ShellReader ${args.joinToString(" ", transform = QuoteFunction)}"
    synchronized(lines) { lines.clear() }
    reason = null
    running = true
    val c = AdbClient.create(ctx)
    client = c
    c.startStream(
      command,
      { line -> synchronized(lines) { lines += line } },
      // An earlier stream that ends after a restart does not touch the new one's state.
      { why -> if (client === c) { reason = why; running = false } },
    )
  }

  /** The lines that came since the last snapshot, whether the stream still runs and why it ended. */
  fun snapshot(): Map<String, Any?> = synchronized(lines) {
    val out = lines.toList()
    lines.clear()
    mapOf("lines" to out, "running" to running, "reason" to reason)
  }

  fun stop() {
    client?.stopStream()
  }
}
