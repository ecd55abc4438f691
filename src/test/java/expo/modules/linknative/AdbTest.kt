package expo.modules.linknative

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Adbd

@RunWith(RobolectricTestRunner::class)
class AdbTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private var adbd: Adbd? = null

  private fun adbd(env: Map<String, String> = emptyMap()) = Adbd(env).also { adbd = it }

  @After fun tearDown() { adbd?.close() }

  @Test
  fun offersItsKeyOnceThenSignsAndRunsAllowedCommandsOnly() {
    val adbd = adbd()
    assertEquals("ok", AdbClient.create(ctx).connect())
    assertEquals(1, adbd.keys.size)
    val second = AdbClient.create(ctx)
    assertEquals("ok", second.connect())
    assertEquals(1, adbd.keys.size)
    val id = ProcessBuilder("id").start().inputStream.reader().readText()
    assertEquals(mapOf("ok" to true, "output" to id), second.exec("id", 5_000))
    assertEquals(mapOf("ok" to false, "error" to "not_allowed", "output" to ""), second.exec("rm -rf /sdcard", 5_000))
    assertEquals(mapOf("ok" to false, "error" to "not_allowed", "output" to ""), second.exec("ls /sdcard/../data", 5_000))
    assertEquals(listOf("id"), adbd.commands)
  }

  @Test
  fun nothingOnThePort() {
    assertFalse(AdbClient.portOpen())
    assertEquals(mapOf("ok" to false, "error" to "no_port", "output" to ""), AdbClient.create(ctx).exec("id", 1_000))
  }

  @Test
  fun streamDeliversCompleteLinesThenEnds() {
    adbd()
    val lines = CopyOnWriteArrayList<String>()
    val ended = CountDownLatch(1)
    var reason: String? = null
    AdbClient.create(ctx).startStream("printf 'one\\ntw'; sleep 0.3; printf 'o\\nthree\\n'", { lines += it }) {
      reason = it
      ended.countDown()
    }
    assertTrue(ended.await(10, TimeUnit.SECONDS))
    assertEquals(listOf("one", "two", "three"), lines)
    assertEquals("closed", reason)
  }

  @Test
  fun aNewStreamAndAnExecLeaveTheRunningStreamAlone() {
    adbd()
    val client = AdbClient.create(ctx)
    val first = CountDownLatch(1)
    // The first stream's thread is still in its line, past the interrupt, when the next one starts.
    client.startStream("echo a; sleep 5", {
      first.countDown()
      val until = System.currentTimeMillis() + 1_000
      while (System.currentTimeMillis() < until) Thread.onSpinWait()
    }) {}
    assertTrue(first.await(10, TimeUnit.SECONDS))
    val lines = CopyOnWriteArrayList<String>()
    val ended = CountDownLatch(1)
    var reason: String? = null
    client.startStream("sleep 1.5; echo b", { lines += it }) {
      reason = it
      ended.countDown()
    }
    Thread.sleep(300)
    val id = ProcessBuilder("id").start().inputStream.reader().readText()
    assertEquals(mapOf("ok" to true, "output" to id), client.exec("id", 3_000))
    assertTrue(ended.await(10, TimeUnit.SECONDS))
    assertEquals(listOf("b"), lines)
    assertEquals("closed", reason)
  }

  @Test
  fun shellStreamRunsTheReaderThroughAppProcess() {
    // app_process is the phone's; here one prints what it was given, then waits.
    val bin = Files.createTempDirectory("bin").toFile()
    File(bin, "app_process").apply {
      writeText("#!/bin/sh\necho \"\$CLASSPATH\"\nfor a in \"\$@\"; do echo \"[\$a]\"; done\nexec sleep 30\n")
      setExecutable(true)
    }
    val adbd = adbd(mapOf("PATH" to "$bin:${System.getenv("PATH")}"))
    ShellStream.start(ctx, listOf("svc", "5 1008 1", "it's"))
    val lines = mutableListOf<Any?>()
    val deadline = System.currentTimeMillis() + 10_000
    while (lines.size < 6 && System.currentTimeMillis() < deadline) {
      lines.addAll(ShellStream.snapshot()["lines"] as List<*>)
      Thread.sleep(50)
    }
    val dir = ctx.applicationInfo.sourceDir
    assertEquals("CLASSPATH=$dir app_process /system/bin expo.modules.linknative.ShellReader 'svc' '5 1008 1' 'it'\\''s'",
      adbd.commands.single())
    assertEquals(listOf(dir, "[/system/bin]", "[expo.modules.linknative.ShellReader]", "[svc]", "[5 1008 1]", "[it's]"), lines)
    assertEquals(mapOf("lines" to emptyList<String>(), "running" to true, "reason" to null), ShellStream.snapshot())
    ShellStream.stop()
    while (ShellStream.snapshot()["running"] == true && System.currentTimeMillis() < deadline) Thread.sleep(50)
    assertNotNull(ShellStream.snapshot()["reason"])
  }

  @Test
  fun tripLogOverAdbOrDirectly() {
    val dir = File("/sdcard/energydata")
    val made = if (File("/sdcard").exists()) dir else File("/sdcard")
    dir.mkdirs()
    try {
      SQLiteDatabase.openOrCreateDatabase(File(dir, "EC_database.db"), null).use {
        it.execSQL("CREATE TABLE EnergyConsumption (_id INTEGER PRIMARY KEY, start_timestamp INTEGER, " +
          "end_timestamp INTEGER, duration INTEGER, trip REAL, electricity REAL, is_deleted INTEGER)")
        it.execSQL("INSERT INTO EnergyConsumption VALUES (1, 100, 200, 100, 1.5, 0.3, 0), " +
          "(2, 300, 400, 100, 2.5, NULL, 0), (3, 500, 600, 100, 3.5, 0.7, 1), (4, 700, 900, 200, 4.5, 0.9, 0)")
      }
      val trips = """[{"id":2,"start":300,"end":400,"duration":100,"km":2.5,"kwh":null},""" +
        """{"id":4,"start":700,"end":900,"duration":200,"km":4.5,"kwh":0.9}]"""
      assertEquals(trips, CarTripLog.read(ctx, 100))
      val adbd = adbd()
      assertEquals(trips, CarTripLog.read(ctx, 100))
      assertTrue(adbd.commands.single().startsWith("sh -c '[ -f /sdcard/energydata/EC_database.db ] && cp "))
    } finally {
      made.deleteRecursively()
    }
    assertEquals("[]", CarTripLog.read(ctx, 0))
  }
}
