package expo.modules.linknative

internal class PermissionsFunction : (Array<out Any?>) -> Any? {
    /**
     * Call arguments are ignored; CarApi.PERMISSIONS is returned as the result.
     */
    override fun invoke(args: Array<out Any?>): Any? = CarApi.PERMISSIONS
}
