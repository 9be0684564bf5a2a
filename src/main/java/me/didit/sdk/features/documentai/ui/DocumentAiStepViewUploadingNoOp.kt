/*
 * A callback that does nothing. Because it is an object, every use shares one instance.
 */
package me.didit.sdk.features.documentai.ui

internal object DocumentAiStepViewUploadingNoOp : Function0<Unit> {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
