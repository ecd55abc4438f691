package expo.modules.linknative

internal class LastLocationFunction : (Array<out Any?>) -> Any? {
    /**
     * Call arguments are ignored; a null from LocationHub is returned unchanged.
     */
    override fun invoke(args: Array<out Any?>): Any? = LocationHub.last()
}
