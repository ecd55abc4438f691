package expo.modules.linknative

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager

// Native foreground service: keeps the process alive, starts location updates
// and brings up the JS collector, behind a minimum-priority notification.
class LinkService : Service() {

  companion object {
    private const val CHANNEL = "link"
    private const val NOTE_ID = 7101

    // In-process flag: true between onStartCommand and onDestroy.
    @Volatile
    var running = false

    fun start(ctx: Context) = ContextCompat.startForegroundService(ctx, Intent(ctx, LinkService::class.java))
    fun stop(ctx: Context) { ctx.stopService(Intent(ctx, LinkService::class.java)) }
  }

  override fun onCreate() {
    super.onCreate()
    // Native-side crash capture (see CrashFile).
    CrashFile.install(this)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun notification(): Notification {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // A channel's importance is fixed once created, so changing IMPORTANCE_MIN here does not
    // affect an existing channel.
    if (nm.getNotificationChannel(CHANNEL) == null) {
      nm.createNotificationChannel(NotificationChannel(CHANNEL, "Welbenix Link", NotificationManager.IMPORTANCE_MIN))
    }
    val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
      // FLAG_IMMUTABLE is required from Android 12. With no launch intent this is null and the
      // notification has no tap action.
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
    return NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle("Welbenix Link")
      .setContentText(if (isArabic()) "بيقرأ بيانات السيارة ويبعثها لحسابك" else "Reading your car and sending it to your account")
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setContentIntent(open)
      .build()
  }

  private fun isArabic(): Boolean {
    val locale = resources.configuration.locales.get(0)
    return locale?.language == "ar"
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Declare the location type only when the permission is actually held;
    // declaring it without the permission makes the promotion throw.
    val hasLoc = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
    // Foreground service types exist only from API 29; below that 0 is passed.
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
        (if (hasLoc) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
    } else {
      0
    }
    try {
      // After ContextCompat.startForegroundService the service must call startForeground promptly
      // or the system stops the app.
      ServiceCompat.startForeground(this, NOTE_ID, notification(), type)
    } catch (e: Exception) {
      // Fall back to promoting without an explicit type.
      ServiceCompat.startForeground(this, NOTE_ID, notification(), 0)
    }
    // Set after promotion, so running implies the foreground notification was posted.
    running = true
    LocationHub.start(this) // best-effort location updates
    loadJs()
    // Also start the headless JS task.
    LinkHeadlessService.start(this)
    // The system may recreate the service after killing it and then calls onStartCommand with a
    // null intent, which this method never reads.
    return START_STICKY
  }

  // Create the React context in the background if it isn't there yet, so the
  // JS side runs even with no Activity.
  private fun loadJs() {
    // ReactInstanceManager is used from the main thread.
    Handler(Looper.getMainLooper()).post {
      try {
        val rnHost = (application as ReactApplication).reactNativeHost
        val im = rnHost.reactInstanceManager
        // Both checks keep a second context from being created while the first is still loading.
        if (im.currentReactContext == null && !im.hasStartedCreatingInitialContext()) {
          im.createReactContextInBackground()
        }
      } catch (e: Throwable) {
      }
    }
  }

  override fun onDestroy() {
    running = false
    super.onDestroy()
  }
}
