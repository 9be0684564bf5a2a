package me.didit.sdk.features.documentai.ui

import androidx.compose.runtime.MutableState

internal class DocumentAiStepViewDocumentAiStepViewClosure2x1x3x4x1(
    private val selectedImageDelegate: MutableState<Any?>,
    private val selectedDataDelegate: MutableState<ByteArray?>,
    private val selectedMimeTypeDelegate: MutableState<String?>,
    private val selectedFileTypeDelegate: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        clearSelection(selectedImageDelegate, selectedDataDelegate, selectedMimeTypeDelegate, selectedFileTypeDelegate)
    }
}
