package expo.modules.linknative

internal class PermissionsFunction : kotlin.jvm.functions.Function1<Array<out Any?>, Any?> {
    /**
     * Call arguments are ignored; CarApi.PERMISSIONS is returned as the result.
     */
    override fun invoke(it: Array<out Any?>): Any? = CarApi.PERMISSIONS
}
