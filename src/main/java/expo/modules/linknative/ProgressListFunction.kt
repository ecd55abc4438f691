package expo.modules.linknative

internal class ProgressListFunction : kotlin.jvm.functions.Function1<Array<out Any?>, Any?> {
    override fun invoke(it: Array<out Any?>): Any = run {
        // Element order is fixed: index 0 holds done, index 1 holds total.
        listOf(UpdateInstaller.done, UpdateInstaller.total)
    }
}
