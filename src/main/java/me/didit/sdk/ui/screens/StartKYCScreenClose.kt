package me.didit.sdk.ui.screens

/**
 * Wraps a captured close callback and forwards `invoke()` to it.
 */
internal class StartKYCScreenClose(
    private val onClose: () -> Unit,
) : Function0<Unit> {
    /**
     * Each invoke calls onClose once; invoking it again calls it again.
     */
    override fun invoke() {
        onClose()
    }
}
