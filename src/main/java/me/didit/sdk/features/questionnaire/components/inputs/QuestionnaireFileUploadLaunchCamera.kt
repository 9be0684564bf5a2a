/*
 * Closes the source sheet, then starts the camera launcher with the URI returned by
 * createTempImageUri.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class QuestionnaireFileUploadLaunchCamera(
    private val context: Context,
    private val cameraLauncher: ActivityResultLauncher<Uri>,
    private val showSourceSheet: MutableState<Boolean>,
    private val cameraImageUri: MutableState<Uri?>,
) : Function0<Unit> {
    override fun invoke() {
        showSourceSheet.value = false
        val uri = context.createTempImageUri()
        // The URI is stored in cameraImageUri before launching, so code that handles the
        // launcher's result can read it back.
        cameraImageUri.value = uri
        cameraLauncher.launch(uri)
    }
}
