package expo.modules.linknative

internal class ShellStopFunction : (Array<out Any?>) -> Any? {
    /**
     * Trailing Unit makes the result Unit, whatever stop() itself returns.
     */
    override fun invoke(args: Array<out Any?>): Any? = run { ShellStream.stop(); Unit }
}
