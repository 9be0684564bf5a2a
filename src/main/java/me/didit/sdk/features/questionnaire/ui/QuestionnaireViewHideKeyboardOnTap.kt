/*
 * Tap handler that hides the software keyboard; the tap position is ignored, and nothing happens
 * when no controller exists.
 */
package me.didit.sdk.features.questionnaire.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class QuestionnaireViewHideKeyboardOnTap(
    private val keyboardController: SoftwareKeyboardController?,
) : (Offset) -> Unit {
    override fun invoke(value: Offset) {
        keyboardController?.hide()
    }
}
