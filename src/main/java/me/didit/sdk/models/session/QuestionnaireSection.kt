/*
 * Converts a raw API section into the section model, converting each raw item in order through
 * QuestionnaireQuestion.from.
 */
package me.didit.sdk.models.session

import java.util.UUID

/**
 * A section of the questionnaire.
 */
data class QuestionnaireSection(
    val id: String,
    val title: String?,
    val description: String?,
    val items: List<QuestionnaireQuestion>
) {
    companion object {
        /**
         * Each call assigns a new random UUID as id, so two conversions of the same raw section
         * are never equal.
         */
        fun from(raw: QuestionnaireSectionRaw): QuestionnaireSection = QuestionnaireSection(
            id = UUID.randomUUID().toString(),
            title = raw.title,
            description = raw.description,
            items = raw.items.map { QuestionnaireQuestion.from(it) }
        )
    }
}
