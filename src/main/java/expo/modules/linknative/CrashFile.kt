/*
 * Chains a process-wide uncaught-exception handler that writes the time, thread name and stack
 * trace to crash.txt before passing the error to the previous handler. take returns that record
 * once and then deletes it.
 */
package expo.modules.linknative

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Last-resort post-mortem record: the final stack of an uncaught exception is kept
 * in app-private storage and handed out once by [take].
 */
internal object CrashFile {

    @Volatile private var installed = false

    fun install(ctx: Context) {
        // Guards against wrapping the handler twice, which would write the file twice.
        if (installed) return
        installed = true
        val app = ctx.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                File(app.filesDir, "crash.txt").writeText(
                    "${System.currentTimeMillis()} thread=${thread.name}\n${Log.getStackTraceString(error)}".take(8000),
                )
            } catch (_: Exception) {
            }
            // Runs even when the write failed, so the earlier handler still sees the crash.
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * Returns null when there is no record or it cannot be read.
     */
    fun take(ctx: Context): String? {
        val file = File(ctx.applicationContext.filesDir, "crash.txt")
        if (!file.exists()) return null
        return try {
            file.readText().also { file.delete() }
        } catch (_: Exception) {
            null
        }
    }
}
