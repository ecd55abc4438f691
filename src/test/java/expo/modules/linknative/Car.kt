package expo.modules.linknative

import android.content.Context
import android.hardware.bydauto.AutoService
import android.hardware.bydauto.BYDAutoConstants
import android.hardware.bydauto.BYDAutoFeatureIds
import android.hardware.bydauto.BYDAutoStatisticDevice
import android.os.ServiceManager
import java.io.ByteArrayOutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import java.security.Permission
import kotlin.concurrent.thread

/** The car stand-in with known values, as the start command and the tests run it. */
object Car {
  const val STATISTIC = BYDAutoConstants.BYDAUTO_DEVICE_STATISTIC
  val autoservice = AutoService().apply {
    ints[AutoService.key(STATISTIC, BYDAutoFeatureIds.STATISTIC_TOTAL_MILEAGE)] = 12345
    floats[AutoService.key(STATISTIC, BYDAutoFeatureIds.STATISTIC_ELEC_PERCENTAGE)] = 81.5f
  }

  fun setUp(ctx: Context): BYDAutoStatisticDevice {
    ServiceManager.addService("autoservice", autoservice)
    return BYDAutoStatisticDevice.getInstance(ctx).apply {
      totalMileage = 12345
      elecPercentage = 81.5
      charging = true
      tyrePressure.fill(250)
      tripResets = 0
    }
  }

  /**
   * Runs ShellReader.main as app_process would, with an open stdin, keeping its System.exit from
   * ending this JVM; returns its output lines. A `loop` run is stopped after its first [readings].
   */
  fun reader(vararg args: String, readings: Int = 1): List<String> {
    val out = ByteArrayOutputStream()
    val savedOut = System.out
    val savedIn = System.`in`
    fun lines() = out.toString().split("\n").dropLast(1)
    System.setOut(PrintStream(out, true))
    System.setIn(PipedInputStream(PipedOutputStream()))
    System.setSecurityManager(object : SecurityManager() {
      override fun checkPermission(perm: Permission) {}
      override fun checkExit(status: Int) = throw SecurityException("exit")
    })
    try {
      val main = thread { try { ShellReader.main(arrayOf(*args)) } catch (_: SecurityException) {} }
      val deadline = System.currentTimeMillis() + 20_000
      while (main.isAlive && System.currentTimeMillis() < deadline &&
        lines().count { it.first().isDigit() } < readings) Thread.sleep(20)
      main.interrupt()
      main.join(5_000)
    } finally {
      System.setSecurityManager(null)
      System.setOut(savedOut)
      System.setIn(savedIn)
    }
    return lines()
  }
}
