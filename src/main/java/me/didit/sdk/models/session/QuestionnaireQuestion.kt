/*
 * Normalizes a raw questionnaire question into a model, substituting defaults where raw fields are
 * absent.
 */
package me.didit.sdk.models.session

data class QuestionnaireQuestion(
    val id: String,
    val uuid: String,
    val nodeId: String?,
    val order: Int,
    val type: QuestionType,
    val isRequired: Boolean,
    val title: String,
    val description: String?,
    val placeholder: String?,
    val choices: List<QuestionnaireChoice>?,
    val maxFiles: Int,
    val requiredIf: RequiredIf?,
    val condition: Condition?,
) {
    companion object {
        fun from(raw: QuestionnaireQuestionRaw): QuestionnaireQuestion {
            return QuestionnaireQuestion(
                id = raw.uuid,
                uuid = raw.uuid,
                nodeId = raw.value,
                order = raw.order ?: 0,
                type = QuestionType.from(raw.elementType) ?: QuestionType.SHORT_TEXT,
                isRequired = raw.isRequired ?: false,
                title = raw.title ?: "",
                description = raw.description,
                placeholder = raw.placeholder,
                choices = raw.choices?.map { QuestionnaireChoice.from(it) },
                maxFiles = raw.maxFiles ?: 1,
                requiredIf = raw.requiredIf?.let { RequiredIf.from(it) },
                condition = raw.condition?.let { Condition.from(it) },
            )
        }
    }
}
