package me.didit.sdk.features.kyb.ui

import D0.l0_2
import me.didit.sdk.features.kyb.KybCoordinator

internal class DocumentUploadScreenDocumentUploadScreenClosure1x3x2(
    private val coordinator: KybCoordinator,
    private val selectedFileData: l0_2,
    private val selectedMimeType: l0_2,
    private val selectedFileType: l0_2,
    private val selectedImage: l0_2,
    private val localUploadError: l0_2,
) : () -> Unit {
    override fun invoke() {
        clearSelection(
            coordinator,
            selectedFileData,
            selectedMimeType,
            selectedFileType,
            selectedImage,
            localUploadError,
        )
    }
}
