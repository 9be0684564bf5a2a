/*
 * Turns the raw questionnaire from the session response into its model. Scalar fields are copied
 * as they are. Sections arrive as loose JSON and are converted one at a time through Gson into
 * QuestionnaireSectionRaw and then QuestionnaireSection. The graph is built with the default
 * language as its fallback.
 */
package me.didit.sdk.models.session

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement

/**
 * Questionnaire data from the session response
 */
internal data class Questionnaire(
    val questionnaireId: String,
    val title: String,
    val description: String?,
    val languages: List<String>,
    val defaultLanguage: String,
    val isActive: Boolean,
    val sections: List<QuestionnaireSection>,
    val graph: QuestionnaireGraph?
) {
    companion object {
        /**
         * A single shared Gson instance handles every section parse.
         */
        private val gson = Gson()

        fun from(raw: QuestionnaireRaw): Questionnaire = Questionnaire(
            questionnaireId = raw.questionnaireId,
            title = raw.title,
            description = raw.description,
            languages = raw.languages,
            defaultLanguage = raw.defaultLanguage,
            isActive = raw.isActive,
            sections = parseSections(raw.sections),
            graph = raw.graph?.let { QuestionnaireGraph.from(it, fallbackLanguage = raw.defaultLanguage) }
        )

        /**
         * Parse sections leniently. Non-object entries and delimiter entries are skipped,
         * and a section that fails to parse is logged and dropped.
         */
        private fun parseSections(list: List<JsonElement>?): List<QuestionnaireSection> {
            // A missing sections list gives an empty list, not a failure.
            if (list == null) return emptyList()
            return list.mapNotNull { element ->
                if (!element.isJsonObject) return@mapNotNull null
                val obj = element.asJsonObject
                // An entry is skipped only when delimiter is a primitive that reads as true. A
                // false or non-primitive delimiter lets the entry go on to parsing.
                if (obj.has("delimiter") && obj["delimiter"]?.let { it.isJsonPrimitive && it.asBoolean } == true) {
                    return@mapNotNull null
                }
                try {
                    val raw = gson.fromJson(element, QuestionnaireSectionRaw::class.java)
                    // If Gson yields null, the !! throws. The catch below then treats it like any
                    // other bad section.
                    QuestionnaireSection.from(raw!!)
                } catch (e: Exception) {
                    // The whole element JSON goes into the log, so the failing section can be seen
                    // in full.
                    Log.e("Questionnaire", "Failed to parse section: ${e.message}, json: $element", e)
                    null
                }
            }
        }
    }
}
