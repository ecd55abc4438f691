package expo.modules.linknative

import android.content.Context
import android.hardware.bydauto.BYDAutoFeatureIds
import android.hardware.bydauto.BYDAutoStatisticDevice
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A car getter that blocks as a stuck binder call does: an interrupt doesn't end it. */
class StuckDevice {
  fun getStuck(): Int {
    calls.incrementAndGet()
    val until = System.currentTimeMillis() + 60_000
    while (System.currentTimeMillis() < until) try { Thread.sleep(1_000) } catch (_: InterruptedException) {}
    return 0
  }

  companion object {
    val calls = AtomicInteger()
    @JvmStatic fun getInstance(ctx: Context) = StuckDevice()
  }
}

@RunWith(RobolectricTestRunner::class)
class CarTest {
  private val ctx = RuntimeEnvironment.getApplication()
  private val device = BYDAutoStatisticDevice::class.java.name
  private lateinit var car: BYDAutoStatisticDevice

  @Before fun setUp() { car = Car.setUp(ctx) }

  @Suppress("UNCHECKED_CAST")
  private fun Map<String, Any?>.list(key: String) = this[key] as List<Map<String, Any?>>

  @Test
  fun probeReadsEveryGetterAndReportsWhatFails() {
    shadowOf(ctx).grantPermissions("android.permission.BYDAUTO_SPEED_GET")
    val result = CarApi.probe(ctx, listOf(device, "no.such.Device"), 10_000)
    val readings = result.list("readings").map { listOf(it["method"], it["arg"], it["value"], it["error"]) }
    assertEquals(listOf("getElecPercentageValue", null, 81.5, null), readings[0])
    assertEquals(listOf("getTotalMileageValue", null, 12345.0, null), readings[1])
    assertEquals((0..3).map { listOf("getTyrePressureValue", it, 250.0, null) }, readings.subList(2, 6))
    assertEquals(listOf("getTyrePressureValue", 4, null), readings[6].take(3))
    assertTrue((readings[6][3] as String).startsWith("ArrayIndexOutOfBoundsException"))
    assertEquals(listOf("isCharging", null, 1.0, null), readings[7])
    assertEquals(8, readings.size)
    assertEquals(0, car.tripResets)
    assertEquals(mapOf("cls" to "no.such.Device", "ok" to false, "error" to "ClassNotFoundException: no.such.Device"),
      result.list("classes")[1])
    assertEquals(false, result["truncated"])
    val permissions = result["permissions"] as Map<*, *>
    assertEquals(32, permissions.size)
    assertEquals(setOf("android.permission.BYDAUTO_SPEED_GET"), permissions.filterValues { it == true }.keys)
  }

  @Test
  fun probeStopsAtTheBudgetAndTimesOutAHangingGetter() {
    val spent = CarApi.probe(ctx, listOf(device), -1)
    assertEquals(true, spent["truncated"])
    assertEquals(0, spent.list("readings").size)
    val before = StuckDevice.calls.get()
    val stuck = CarApi.probe(ctx, listOf(StuckDevice::class.java.name), 10_000).list("readings").single()
    assertEquals("Timeout", stuck["error"])
    // While that call still hangs, a read doesn't start another.
    assertEquals(listOf(null), CarApi.read(ctx, listOf(mapOf("cls" to StuckDevice::class.java.name, "method" to "getStuck"))))
    assertEquals(before + 1, StuckDevice.calls.get())
  }

  @Test
  fun readAnswersByPositionWithNullForWhatFails() {
    val specs = listOf(
      mapOf("cls" to device, "method" to "getTotalMileageValue"),
      mapOf("cls" to device, "method" to "getTyrePressureValue", "arg" to 1.0),
      mapOf("cls" to device),
      mapOf("cls" to "no.such.Device", "method" to "getX"),
      mapOf("cls" to device, "method" to "getNothing"),
      mapOf("cls" to device, "method" to "isCharging"),
    )
    assertEquals(listOf(12345.0, 250.0, null, null, null, 1.0), CarApi.read(ctx, specs))
  }

  @Test
  fun readerProbeCallsGettersOnly() {
    val lines = Car.reader("probe", "10000", device)
    val rows = lines.filter { it.startsWith(device) }.map { it.split("\t").drop(1) }
    assertEquals(listOf("getElecPercentageValue", "-", "81.5", ""), rows[0])
    assertEquals(listOf("isCharging", "-", "true", ""), rows.last())
    assertEquals(8, rows.size)
    assertEquals(0, car.tripResets)
    assertEquals("X\tdone", lines.last())
  }

  @Test
  fun readerFidsListsDevicesAndFeatures() {
    val lines = Car.reader("fids", "Statistic.TOTAL_MILEAGE", "Any.STATISTIC_ELEC_PERCENTAGE", "Statistic.NONE")
    assertTrue(lines.containsAll(listOf("STATISTIC\t1008", "CHARGING\t1012",
      "Statistic.TOTAL_MILEAGE\t${BYDAutoFeatureIds.Statistic.TOTAL_MILEAGE}",
      "Any.STATISTIC_ELEC_PERCENTAGE\t${BYDAutoFeatureIds.STATISTIC_ELEC_PERCENTAGE}",
      "X\tcatalog nested=2 flat=2 devices=2 found=2/3", "X\tdone")))
  }

  @Test
  fun readerSvcReadsTheAutoservice() {
    val mileage = "5 1008 ${BYDAutoFeatureIds.STATISTIC_TOTAL_MILEAGE}"
    val soc = "7 1008 ${BYDAutoFeatureIds.STATISTIC_ELEC_PERCENTAGE}"
    val lines = Car.reader("svc", mileage, soc, "5 1008 1", "6 1008 1")
    assertEquals(listOf("$mileage\t-\t12345\t", "$soc\t-\t81.5\t", "5 1008 1\t-\t\tstatus_-1", "6 1008 1\t-\t\t", "X\tdone"),
      lines.filter { !it.startsWith("X\tsystemMain") })
  }

  @Test
  fun readerLoopReportsClassAndSvcSpecs() {
    val before = StuckDevice.calls.get()
    val lines = Car.reader("loop", "50", "$device getTotalMileageValue", "$device getTyrePressureValue 2",
      " 7 1008 ${BYDAutoFeatureIds.STATISTIC_ELEC_PERCENTAGE}", "${StuckDevice::class.java.name} getStuck", readings = 3)
    assertTrue(lines.contains("X\tloop_started 4/4"))
    assertEquals("0=12345;1=250;2=81.5;", lines.first { it.first().isDigit() }.substringAfter("\t"))
    // A getter that hangs is called once, not again on each interval.
    assertEquals(before + 1, StuckDevice.calls.get())
  }

  @Test
  fun readerUsageAndUnknownMode() {
    assertEquals(listOf("X\tusage"), Car.reader("probe"))
    assertEquals("X\tunknown_mode", Car.reader("read", "1").last())
  }
}
