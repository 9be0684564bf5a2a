/*
 * Turns a raw questionnaire graph into a localized one, keeping the start node key.
 */
package me.didit.sdk.models.session

import me.didit.sdk.DiditSdk

data class QuestionnaireGraph(
    val startNode: String,
    val nodes: Map<String, GraphNode>,
) {
    companion object {
        fun from(
            raw: QuestionnaireGraphRaw,
            language: String = DiditSdk.baseLanguageCode,
            fallbackLanguage: String = "en",
        ): QuestionnaireGraph {
            return QuestionnaireGraph(
                startNode = raw.startNode,
                nodes = raw.nodes.mapValues { (_, node) -> GraphNode.from(node, language, fallbackLanguage) },
            )
        }
    }
}
