package expo.modules.linknative

import android.content.Intent
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.AppContext
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private val module = LinkNativeModule().apply { appContext = AppContext(ctx) }

  @Test
  fun functionsByNameAndTheDeviceKey() {
    AndroidKeyStoreProvider.install()
    assertEquals("LinkNative", module.definition().name)
    assertEquals(CarApi.PERMISSIONS, module.call("permissions"))
    assertEquals("not_allowed", (module.call("adbExec", "reboot", 1000.0) as Map<*, *>)["error"])
    val key = module.call("devicePublicKey") as String
    assertEquals(key, module.call("devicePublicKey"))
    val signature = Signature.getInstance("SHA256withECDSA").apply {
      initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key))))
      update("trip 42".toByteArray())
    }
    assertTrue(signature.verify(Base64.getDecoder().decode(module.call("deviceSign", "trip 42") as String)))
    module.call("deviceKeyReset")
    assertNotEquals(key, module.call("devicePublicKey"))
  }

  @Test
  fun installUpdateDownloadsThenOpensTheInstaller() {
    val apk = ByteArray(200_000) { it.toByte() }
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/app.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { out -> out.write(apk) } }
      start()
    }
    try {
      module.call("installUpdate", "http://127.0.0.1:${server.address.port}/app.apk")
      val deadline = System.currentTimeMillis() + 10_000
      var started: Intent? = null
      while (started == null && System.currentTimeMillis() < deadline) {
        Thread.sleep(50)
        started = shadowOf(ctx).nextStartedActivity
      }
      assertEquals(listOf(apk.size.toLong(), apk.size.toLong()), module.call("updateProgress"))
      val file = File(ctx.cacheDir, "updates/update.apk")
      assertArrayEquals(apk, file.readBytes())
      assertEquals(Intent.ACTION_VIEW, started!!.action)
      assertEquals(FileProvider.getUriForFile(ctx, "com.welbenix.link.files", file), started.data)
      assertEquals("application/vnd.android.package-archive", started.type)
      assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    } finally {
      server.stop(0)
    }
  }
}
