package expo.modules.linknative

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.facebook.react.ReactApplication
import com.welbenix.link.MainActivity
import java.io.File
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private val host = (ctx as ReactApplication).reactNativeHost.reactInstanceManager
  private val locations = ctx.getSystemService(LocationManager::class.java)

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Runs the next service that was asked for, as the system would. */
  private fun <T : android.app.Service> runNext(cls: Class<T>) =
    Robolectric.buildService(cls, shadowOf(ctx).nextStartedService.also { assertEquals(cls.name, it.component!!.className) })
      .create().startCommand(0, 1)

  @After fun tearDown() {
    LocationHub.stop(ctx)
    idle()
  }

  /** Starts LinkService as the JS and the system do; returns it with its foreground notification. */
  private fun startService(): Pair<ServiceController<LinkService>, Notification> {
    LinkService.start(ctx)
    val controller = runNext(LinkService::class.java)
    val note = shadowOf(controller.get()).lastForegroundNotification
    assertEquals("Welbenix Link", note.extras.getString(Notification.EXTRA_TITLE))
    return controller to note
  }

  private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

  @Test
  fun serviceGoesForegroundAndBringsUpTheCollector() {
    val (controller, note) = startService()
    assertEquals("Reading your car and sending it to your account", note.text)
    assertEquals(MainActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component!!.className)
    assertTrue(LinkService.running)
    assertEquals(LinkHeadlessService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
    controller.startCommand(0, 2)
    idle()
    assertEquals(1, host.contextsCreated)
    assertTrue(shadowOf(locations).locationUpdateListeners.isEmpty())
    LinkService.stop(ctx)
    assertEquals(LinkService::class.java.name, shadowOf(ctx).nextStoppedService.component!!.className)
    controller.destroy()
    assertFalse(LinkService.running)
  }

  @Test
  @Config(qualifiers = "ar")
  fun serviceSpeaksArabicOnAnArabicLocale() {
    assertEquals("بيقرأ بيانات السيارة ويبعثها لحسابك", startService().second.text)
  }

  @Test
  fun locationFeedNeedsFineLocation() {
    assertFalse(LocationHub.start(ctx))
    idle()
    assertTrue(shadowOf(locations).locationUpdateListeners.isEmpty())
    shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    startService()
    idle()
    shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 24.7; longitude = 46.7 })
    idle()
    assertEquals(listOf(24.7, 46.7, "gps"), LocationHub.last()!!.let { listOf(it["lat"], it["lon"], it["provider"]) })
    LocationHub.stop(ctx)
    idle()
    assertNull(LocationHub.last())
  }

  @Test
  fun collectorTaskTakesItsIdleTimeAndStartsOnce() {
    LinkHeadlessService.start(ctx, 5_000)
    val controller = runNext(LinkHeadlessService::class.java)
    val task = host.tasks.single()
    assertEquals(listOf("LinkCollector", 5_000, 0L, true),
      listOf(task.taskKey, task.data.getInt("idleMs"), task.timeout, task.isAllowedInForeground))
    assertTrue(LinkHeadlessService.active)
    LinkHeadlessService.start(ctx)
    assertNull(shadowOf(ctx).nextStartedService)
    controller.destroy()
    assertFalse(LinkHeadlessService.active)
    Robolectric.buildService(LinkHeadlessService::class.java, Intent()).create().startCommand(0, 2).destroy()
    assertEquals(20 * 60_000, host.tasks[1].data.getInt("idleMs"))
  }

  @Test
  fun crashLeavesARecordThatIsTakenOnce() {
    val saved = Thread.getDefaultUncaughtExceptionHandler()
    val previous = mutableListOf<Throwable>()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> previous += e }
    // Installed once a process: an earlier test's service may have installed it already.
    CrashFile::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
    try {
      Robolectric.buildService(LinkService::class.java).create()
      thread(name = "worker") { throw IllegalStateException("boom") }.join()
      val record = CrashFile.take(ctx)!!
      assertTrue(record.contains("thread=worker\njava.lang.IllegalStateException: boom"))
      assertNull(CrashFile.take(ctx))
      assertFalse(File(ctx.filesDir, "crash.txt").exists())
      assertEquals("boom", previous.single().message)
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(saved)
    }
  }
}
