package com.welbenix.link

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.os.Looper
import com.facebook.react.ReactApplication
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.linknative.Car
import expo.modules.linknative.ShellReader
import expo.modules.splashscreen.SplashScreenManager
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Adbd
import standin.AndroidKeyStoreProvider

/**
 * The start command's host (README): runs the app here under Robolectric as a phone would. With
 * no arguments the launcher intent starts MainActivity, then the module starts LinkService as the
 * JS would; `reader <mode> <args...>` runs ShellReader against the car stand-in instead, and
 * `adbd` starts the adbd stand-in by itself.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun run() {
    AndroidKeyStoreProvider.install()
    Car.setUp(app)
    val args = System.getProperty("app.args").split('\n')
    if (args.firstOrNull() == "reader") {
      System.setIn(PipedInputStream(PipedOutputStream())) // open, as app_process's parent keeps it
      ShellReader.main(args.drop(1).toTypedArray()) // ends the process
    }
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    val host = (activity.application as ReactApplication).reactNativeHost.reactInstanceManager
    println("launcher intent started ${launch.component!!.className} in ${activity.application.javaClass.name}")
    println("splash screen registered on ${SplashScreenManager.registeredOn?.javaClass?.name}")
    println("host asked to run component '${host.component}'")
    // Expo's autolinking: the module that expo-module.config.json names.
    val name = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules").getString(0)
    val module = (Class.forName(name).getDeclaredConstructor().newInstance() as Module).apply { appContext = AppContext(host.currentReactContext) }
    module.call("startService")
    // The system's part: run each service that was asked for.
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      @Suppress("UNCHECKED_CAST")
      Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().startCommand(0, 1)
      shadowOf(Looper.getMainLooper()).idle()
    }
    for (note in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
      println("notification: ${note.extras.getString(Notification.EXTRA_TITLE)}: ${note.extras.getCharSequence(Notification.EXTRA_TEXT)}")
    }
    println("serviceRunning: ${module.call("serviceRunning")}; headless tasks: ${host.tasks.map { "${it.taskKey} ${it.data}" }}")
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      if (args.firstOrNull() == "adbd") return Adbd.main(args)
      System.setProperty("app.args", args.joinToString("\n"))
      val result = JUnitCore.runClasses(AppHost::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
