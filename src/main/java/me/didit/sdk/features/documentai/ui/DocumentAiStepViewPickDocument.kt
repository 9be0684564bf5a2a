/*
 * A callback that first hides the picker dialog and then opens the document picker.
 */
package me.didit.sdk.features.documentai.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class DocumentAiStepViewPickDocument(
    private val documentPickerLauncher: ActivityResultLauncher<Array<String>>,
    private val showPickerDialogDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        setShowPickerDialog(showPickerDialogDelegate, false)
        // These MIME types filter what the user can pick. Only the listed image formats and PDF
        // are offered.
        documentPickerLauncher.launch(arrayOf("image/jpeg", "image/png", "image/webp", "image/tiff", "application/pdf"))
    }
}
