package expo.modules.linknative

internal class ShellStopFunction : kotlin.jvm.functions.Function1<Array<out Any?>, Any?> {
    /**
     * Trailing Unit makes the result Unit, whatever stop() itself returns.
     */
    override fun invoke(it: Array<out Any?>): Any? = run { ShellStream.stop(); Unit }
}
