/*
 * Adapts validation errors to a (QuestionnaireValidationError) -> CharSequence function by asking
 * each error for its message with the stored Android Context.
 */
package me.didit.sdk.features.questionnaire

import android.content.Context

import me.didit.sdk.features.questionnaire.utils.QuestionnaireValidationError

internal class QuestionnaireCoordinatorValidateAllErrorMessage(
    private val context: Context
) : (QuestionnaireValidationError) -> CharSequence {
    override fun invoke(error: QuestionnaireValidationError): CharSequence =
        error.getMessage(context)
}
