package expo.modules.linknative

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// The functions that the JS side calls. Numbers arrive as Double, arrays as List, objects as Map.
class LinkNativeModule : Module() {

  private val ctx: Context get() = appContext.reactContext!!

  @Suppress("UNCHECKED_CAST")
  override fun definition() = ModuleDefinition {
    Name("LinkNative")

    Function("lastLocation", LastLocationFunction())
    Function("permissions", PermissionsFunction())
    Function("updateProgress", ProgressListFunction())
    Function("shellSnapshot", ShellSnapshotFunction())
    Function("shellStop", ShellStopFunction())

    Function("startLocation") { LocationHub.start(ctx) }
    Function("stopLocation") { LocationHub.stop(ctx) }
    Function("probe") { CarApi.probe(ctx, it[0] as List<String>, (it[1] as Number).toLong()) }
    Function("read") { CarApi.read(ctx, it[0] as List<Map<String, Any?>>) }
    Function("tripLog") { CarTripLog.read(ctx, (it[0] as Number).toLong()) }
    Function("takeCrash") { CrashFile.take(ctx) }
    Function("devicePublicKey") { DeviceKey.publicKey() }
    Function("deviceSign") { DeviceKey.sign(it[0] as String) }
    Function("deviceKeyReset") { DeviceKey.reset() }
    Function("adbAvailable") { AdbClient.portOpen() }
    Function("adbConnect") { AdbClient.get(ctx).connect() }
    Function("adbExec") { AdbClient.get(ctx).exec(it[0] as String, (it[1] as Number).toLong()) }
    Function("shellStart") { ShellStream.start(ctx, it[0] as List<String>) }
    Function("startService") { LinkService.start(ctx) }
    Function("stopService") { LinkService.stop(ctx) }
    Function("serviceRunning") { LinkService.running }
    Function("startCollector") { LinkHeadlessService.start(ctx, (it[0] as Number).toInt()) }
    Function("installUpdate") { UpdateInstaller.install(ctx, it[0] as String) }
  }
}
