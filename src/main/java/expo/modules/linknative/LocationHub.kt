/*
 * Keeps the newest location fix in memory for the whole process. start registers one shared
 * listener on the GPS and network providers, each callback overwrites last, and last() turns that
 * fix into a map. stop unregisters the listener and clears the fix. Registration and removal are
 * both posted to the main looper.
 */
package expo.modules.linknative

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

// App-lifetime location feed: keeps the last fix from the GPS and network
// providers via direct listeners.
object LocationHub {
  @Volatile private var last: Location? = null
  @Volatile private var started = false

  private val listener = object : LocationListener {
    // Whichever provider reports latest wins, so a coarse network fix can replace a GPS one.
    override fun onLocationChanged(l: Location) { last = l }
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
  }

  fun allowed(ctx: Context): Boolean =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED

  // Idempotent and permission-aware.
  fun start(ctx: Context): Boolean {
    if (started) return true
    if (!allowed(ctx)) return false // never prompts
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    Handler(Looper.getMainLooper()).post {
      try {
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
          // Skips providers the device lacks, since requesting an unknown provider throws.
          if (lm.allProviders.contains(provider)) {
            lm.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
          }
        }
        // Set only after registration, so a SecurityException leaves it false and a later start
        // retries.
        started = true
      } catch (e: SecurityException) {
        // permission revoked meanwhile
      }
    }
    // True means the registration was queued, not that it succeeded.
    return true
  }

  fun stop(ctx: Context) {
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    Handler(Looper.getMainLooper()).post {
      lm.removeUpdates(listener)
      started = false
      last = null
    }
  }

  /**
   * Null before the first fix and after stop; speed, heading and accuracy are null when the fix
   * lacks them.
   */
  fun last(): Map<String, Any?>? = last?.let {
    mapOf(
      "lat" to it.latitude,
      "lon" to it.longitude,
      "speed" to if (it.hasSpeed()) it.speed.toDouble() else null,
      "heading" to if (it.hasBearing()) it.bearing.toDouble() else null,
      "accuracy" to if (it.hasAccuracy()) it.accuracy.toDouble() else null,
      "time" to it.time.toDouble(),
      "provider" to it.provider,
    )
  }
}
