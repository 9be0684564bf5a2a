/*
 * Has the same effect as the upload-button callback, opening the picker dialog, but is wired to a
 * card tap.
 */
package me.didit.sdk.features.documentai.ui

import androidx.compose.runtime.MutableState

internal class DocumentAiStepViewShowPickerOnCardTap(private val showPickerDialogDelegate: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        setShowPickerDialog(showPickerDialogDelegate, true)
    }
}
