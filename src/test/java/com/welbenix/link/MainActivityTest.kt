package com.welbenix.link

import android.os.Build
import com.facebook.react.ReactApplication
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  private fun launch(): MainActivity {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
  }

  @Test
  fun launcherStartsMainThroughTheWrapper() {
    val activity = launch()
    val host = (activity.application as ReactApplication).reactNativeHost.reactInstanceManager
    assertEquals("main", host.component)
    assertEquals(1, host.contextsCreated)
    assertSame(activity, SplashScreenManager.registeredOn)
  }

  @Test
  fun backAtTheRootMovesTheTaskBackOnApi30() {
    val saved = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      val activity = launch()
      activity.onBackPressed()
      assertFalse(activity.isFinishing)
      assertTrue(shadowOf(activity).isTaskMovedToBack)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", saved)
    }
  }

  @Test
  fun backAtTheRootFinishesOnNewerVersions() {
    val activity = launch()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
