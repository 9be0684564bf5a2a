/*
 * Closes the source sheet and opens the document launcher with a MIME filter based on isImageType.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class QuestionnaireFileUploadLaunchDocumentPicker(
    private val documentLauncher: ActivityResultLauncher<String>,
    private val isImageType: Boolean,
    private val showSourceSheet: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showSourceSheet.value = false
        documentLauncher.launch(if (isImageType) "image/*" else "*/*")
    }
}
