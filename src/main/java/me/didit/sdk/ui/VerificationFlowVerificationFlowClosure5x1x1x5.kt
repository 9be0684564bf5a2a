package me.didit.sdk.ui

// Пустой колбэк `() -> Unit`.
internal object VerificationFlowVerificationFlowClosure5x1x1x5 : Function0<Unit> {
    override fun invoke() = Unit
}
