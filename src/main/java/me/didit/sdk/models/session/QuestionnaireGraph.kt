package me.didit.sdk.models.session

data class QuestionnaireGraph(
    val startNode: String,
    val nodes: Map<String, GraphNode>,
) {
    companion object {
        fun from(raw: QuestionnaireGraphRaw, language: String = "en"): QuestionnaireGraph {
            return QuestionnaireGraph(
                startNode = raw.startNode,
                nodes = raw.nodes.mapValues { (_, node) -> GraphNode.from(node, language) },
            )
        }
    }
}
