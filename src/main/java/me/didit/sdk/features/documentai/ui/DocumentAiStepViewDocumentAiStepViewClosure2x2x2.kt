package me.didit.sdk.features.documentai.ui

internal object DocumentAiStepViewDocumentAiStepViewClosure2x2x2 : Function0<Unit> {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
