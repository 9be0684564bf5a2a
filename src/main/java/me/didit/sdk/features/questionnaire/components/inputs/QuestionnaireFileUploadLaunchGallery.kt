/*
 * Closes the source sheet and opens the photo picker through the gallery launcher.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState

internal class QuestionnaireFileUploadLaunchGallery(
    private val galleryLauncher: ActivityResultLauncher<PickVisualMediaRequest>,
    private val showSourceSheet: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showSourceSheet.value = false
        // The request uses ImageOnly, so the picker offers only images, not videos.
        galleryLauncher.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }
}
