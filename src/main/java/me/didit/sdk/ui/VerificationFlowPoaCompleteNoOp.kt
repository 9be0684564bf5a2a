package me.didit.sdk.ui

/**
 * POA completion is delivered through PoaCompleteHandler, which is set on PoaCoordinator.
 */
internal object VerificationFlowPoaCompleteNoOp : () -> Unit {
    // Intentionally does nothing.
    override fun invoke() {
    }
}
