package me.didit.sdk.ui

// Empty `() -> Unit` callback.
internal object VerificationFlowDocumentCompleteNoOp : Function0<Unit> {
    /**
     * Document completion reaches the coordinator through DocumentCoordinator.setOnComplete, not
     * through this callback.
     */
    override fun invoke() = Unit
}
