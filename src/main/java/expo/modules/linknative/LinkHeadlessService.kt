package expo.modules.linknative

import android.content.Context
import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig

// Runs the "LinkCollector" headless JS task without an onscreen Activity.
class LinkHeadlessService : HeadlessJsTaskService() {

  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    // Set before the task runs so start() calls made meanwhile return early instead of launching
    // another.
    active = true // cleared in onDestroy
    val data = Arguments.createMap().apply {
      putInt("idleMs", intent?.getIntExtra("idleMs", 20 * 60_000) ?: 20 * 60_000)
    }
    // Timeout 0 means no task timeout; true allows the task to run while the app is in the
    // foreground.
    return HeadlessJsTaskConfig("LinkCollector", data, 0, true)
  }

  override fun onDestroy() {
    active = false
    super.onDestroy()
  }

  companion object {
    // In-process flag: true from task start until the service is destroyed.
    @Volatile
    var active = false

    fun start(ctx: Context, idleMs: Int = 20 * 60_000) {
      if (active) return
      // startService can be refused when the app is in the background; failures are ignored.
      try {
        ctx.startService(
          Intent(ctx, LinkHeadlessService::class.java).putExtra("idleMs", idleMs),
        )
      } catch (e: Exception) {
      }
    }
  }
}
