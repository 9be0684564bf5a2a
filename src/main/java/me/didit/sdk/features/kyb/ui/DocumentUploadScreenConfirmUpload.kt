/*
 * Confirm action on the upload screen. It captures the active group, the coordinator, a coroutine
 * scope, a context and the selection and completed-groups states, then hands them all to doUpload
 * in a single call. The class holds only references, so doUpload reads and writes the same Compose
 * state that the screen renders.
 */
package me.didit.sdk.features.kyb.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.components.FileTypeCategory
import kotlinx.coroutines.CoroutineScope
import android.content.Context
import me.didit.sdk.features.kyb.KybCoordinator

internal class DocumentUploadScreenConfirmUpload(
    private val activeGroup: String?,
    private val coordinator: KybCoordinator,
    private val scope: CoroutineScope,
    private val selectedFileData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val localUploadError: MutableState<String?>,
    private val context: Context,
    private val completedGroups: MutableState<Set<String>>,
    private val selectedFileType: MutableState<FileTypeCategory?>,
    private val selectedImage: MutableState<Bitmap?>,
) : () -> Unit {
    override fun invoke() {
        // activeGroup may be null and is forwarded unchanged, so any null handling rests with
        // doUpload.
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
