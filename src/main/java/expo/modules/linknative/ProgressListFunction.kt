package expo.modules.linknative

internal class ProgressListFunction : (Array<out Any?>) -> Any? {
    // Element order is fixed: index 0 holds done, index 1 holds total.
    override fun invoke(args: Array<out Any?>): Any = listOf(UpdateInstaller.done, UpdateInstaller.total)
}
