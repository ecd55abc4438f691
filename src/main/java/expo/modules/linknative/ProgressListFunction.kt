package expo.modules.linknative

internal class ProgressListFunction : (Array<out Any?>) -> Any? {
    override fun invoke(args: Array<out Any?>): Any = run {
        // Element order is fixed: index 0 holds done, index 1 holds total.
        listOf(UpdateInstaller.done, UpdateInstaller.total)
    }
}
