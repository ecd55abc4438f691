package expo.modules.linknative

internal class ShellSnapshotFunction : kotlin.jvm.functions.Function1<Array<out Any?>, Any?> {
    /**
     * Call arguments are ignored; the result comes straight from ShellStream.snapshot().
     */
    override fun invoke(it: Array<out Any?>): Any? = ShellStream.snapshot()
}
