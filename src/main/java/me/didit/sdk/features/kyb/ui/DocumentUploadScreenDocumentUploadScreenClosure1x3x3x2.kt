package me.didit.sdk.features.kyb.ui

import D0.l0_2
import W7.v_2
import android.content.Context
import me.didit.sdk.features.kyb.KybCoordinator

internal class DocumentUploadScreenDocumentUploadScreenClosure1x3x3x2(
    private val activeGroup: String,
    private val coordinator: KybCoordinator,
    private val scope: v_2,
    private val selectedFileData: l0_2,
    private val selectedMimeType: l0_2,
    private val localUploadError: l0_2,
    private val context: Context,
    private val completedGroups: l0_2,
    private val selectedFileType: l0_2,
    private val selectedImage: l0_2,
) : () -> Unit {
    override fun invoke() {
        doUpload(
            activeGroup,
            coordinator,
            scope,
            selectedFileData,
            selectedMimeType,
            localUploadError,
            context,
            completedGroups,
            selectedFileType,
            selectedImage,
        )
    }
}
