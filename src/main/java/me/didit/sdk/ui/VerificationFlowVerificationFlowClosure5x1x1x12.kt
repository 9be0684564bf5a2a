package me.didit.sdk.ui

internal object VerificationFlowVerificationFlowClosure5x1x1x12 : () -> Unit {
    // Intentionally does nothing.
    override fun invoke() {
    }
}
