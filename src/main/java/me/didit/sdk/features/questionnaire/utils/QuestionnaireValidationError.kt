package me.didit.sdk.features.questionnaire.utils

import android.content.Context

import me.didit.sdk.R

/**
 * Validation error for a questionnaire field.
 */
internal sealed class QuestionnaireValidationError {

    /**
     * Returns the localized error message for this validation error.
     */
    fun getMessage(context: Context): String {
        // Required, InvalidAddress and MissingAdditionalText each fill one format argument of
        // their string, while InvalidEmail and InvalidPhoneNumber pass none. This when has no else
        // branch, so a new subclass will not compile until it gets a message here.
        return when (this) {
            is Required -> context.getString(
                R.string.questionnaire_validation_required,
                fieldName,
            )
            is InvalidEmail -> context.getString(
                R.string.questionnaire_validation_invalid_email,
            )
            is InvalidPhoneNumber -> context.getString(
                R.string.questionnaire_validation_invalid_phone,
            )
            is InvalidAddress -> context.getString(
                R.string.questionnaire_validation_invalid_address,
                missingField,
            )
            is MissingAdditionalText -> context.getString(
                R.string.questionnaire_validation_missing_details,
                fieldName,
            )
        }
    }

    /** Field is required but empty. */
    data class Required(val fieldName: String) : QuestionnaireValidationError()

    /** Invalid email format. */
    data object InvalidEmail : QuestionnaireValidationError()

    /** Invalid phone number. */
    data object InvalidPhoneNumber : QuestionnaireValidationError()

    /** Address field is missing a value. */
    data class InvalidAddress(val missingField: String) : QuestionnaireValidationError()

    /** Additional text/detail is missing for the field. */
    data class MissingAdditionalText(val fieldName: String) : QuestionnaireValidationError()
}
