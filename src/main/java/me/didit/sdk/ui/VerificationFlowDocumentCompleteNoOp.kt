package me.didit.sdk.ui

// Пустой колбэк `() -> Unit`.
internal object VerificationFlowDocumentCompleteNoOp : Function0<Unit> {
    override fun invoke() = Unit
}
