package expo.modules.linknative

internal class LastLocationFunction : kotlin.jvm.functions.Function1<Array<out Any?>, Any?> {
    /**
     * Call arguments are ignored; a null from LocationHub is returned unchanged.
     */
    override fun invoke(it: Array<out Any?>): Any? = LocationHub.last()
}
