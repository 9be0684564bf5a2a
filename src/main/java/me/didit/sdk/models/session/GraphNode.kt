/*
 * Builds a questionnaire graph node from its raw Gson form. Localized text is resolved into one
 * language, and the nested raw rules, conditions and branches are converted into model types. A
 * node can hold both a next id and a list of branches.
 */
package me.didit.sdk.models.session

data class GraphNode(
    val elementType: QuestionType,
    val isRequired: Boolean,
    val title: String?,
    val description: String?,
    val placeholder: String?,
    val choices: List<QuestionnaireChoice>?,
    val maxFiles: Int,
    val requiredIf: RequiredIf?,
    val condition: Condition?,
    val next: String?,
    val branches: List<Branch>?
) {
    /**
     * A null list and an empty list both give false.
     */
    val hasBranches: Boolean get() = !branches.isNullOrEmpty()

    companion object {
        // Every LocalizedStringResolver.resolve call gets the same language and fallbackLanguage,
        // and both default to en.
        fun from(raw: GraphNodeRaw, language: String = "en", fallbackLanguage: String = "en"): GraphNode {
            // Each choice takes its value as its id, so the raw id is not used. A label that
            // resolves to null becomes an empty string.
            val choices = raw.choices?.map { choiceRaw ->
                QuestionnaireChoice(
                    id = choiceRaw.value,
                    label = LocalizedStringResolver.resolve(choiceRaw.label, language, fallbackLanguage) ?: "",
                    value = choiceRaw.value,
                    requiresTextInput = choiceRaw.requiresTextInput ?: false
                )
            }

            // When QuestionType.from returns null, the type falls back to SHORT_TEXT. A missing
            // maxFiles becomes 1.
            return GraphNode(
                elementType = QuestionType.from(raw.elementType) ?: QuestionType.SHORT_TEXT,
                isRequired = raw.isRequired,
                title = LocalizedStringResolver.resolve(raw.title, language, fallbackLanguage),
                description = LocalizedStringResolver.resolve(raw.description, language, fallbackLanguage),
                placeholder = LocalizedStringResolver.resolve(raw.placeholder, language, fallbackLanguage),
                choices = choices,
                maxFiles = raw.maxFiles ?: 1,
                requiredIf = raw.requiredIf?.let { RequiredIf.from(it) },
                condition = raw.condition?.let { Condition.from(it) },
                next = raw.next,
                branches = raw.branches?.map { Branch.from(it) }
            )
        }
    }
}
