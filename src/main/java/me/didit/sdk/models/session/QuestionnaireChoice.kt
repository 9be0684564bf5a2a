/*
 * Converts a parsed choice into the form the questionnaire uses, taking id from value and turning
 * a missing text-input flag into false.
 */
package me.didit.sdk.models.session

data class QuestionnaireChoice(
    val id: String,
    val label: String,
    val value: String,
    val requiresTextInput: Boolean
) {
    companion object {
        fun from(raw: QuestionnaireChoiceRaw): QuestionnaireChoice = QuestionnaireChoice(
            id = raw.value,
            label = raw.label,
            value = raw.value,
            requiresTextInput = raw.requiresTextInput ?: false
        )
    }
}
