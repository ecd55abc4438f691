package expo.modules.linknative

internal class ShellSnapshotFunction : (Array<out Any?>) -> Any? {
    /**
     * Call arguments are ignored; the result comes straight from ShellStream.snapshot().
     */
    override fun invoke(args: Array<out Any?>): Any? = ShellStream.snapshot()
}
