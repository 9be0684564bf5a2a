// Stand-in for the verification API's questionnaire endpoint (part of VerificationApiServer): checks the
// multipart answers it is sent against the questionnaire of the session's current step the way the API does
// (every visible, required question answered; choices among those offered, with the text a choice requires;
// files present as their parts), keeps the accepted answers (submittedQuestionnaire) and then moves the
// session to its next step.
package verificationapi

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.util.WeakHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

internal fun VerificationApiServer.questionnaireRoutes(): Map<String, (RecordedRequest) -> MockResponse> = mapOf(
    "POST /v2/questionnaire/submit/" to { request -> submitQuestionnaire(request) },
)

private val accepted = WeakHashMap<VerificationApiServer, Map<String, String>>()

/**
 * The last questionnaire form the server accepted: each part's text, a file part as "<file name> (<size> bytes)".
 */
fun VerificationApiServer.submittedQuestionnaire(): Map<String, String>? = synchronized(accepted) { accepted[this] }

private fun VerificationApiServer.submitQuestionnaire(request: RecordedRequest): MockResponse {
    if (currentStep != "QUESTIONNAIRE") return error(400, "The session is not at the questionnaire step")
    val questionnaire = stepRaw().getAsJsonObject("questionnaire") ?: return error(400, "No questionnaire in this session")
    val parts = request.uploadFormParts() ?: return error(400, "multipart/form-data is required")
    if (parts["locale"]?.text.isNullOrEmpty()) return error(400, "locale is required")

    val items = questionnaire.getAsJsonArray("sections")?.filter { it.isJsonObject }
        ?.flatMap { it.asJsonObject.getAsJsonArray("items")?.map { item -> item.asJsonObject } ?: emptyList() }
        ?: emptyList()

    // Answers' values, by the node id ("value") that rules name
    val valuesByNode = mutableMapOf<String, JsonElement>()
    for (item in items) {
        val uuid = item.get("uuid").asString
        val node = item.get("value")?.takeIf { !it.isJsonNull }?.asString ?: uuid
        val value = if (item.isFileQuestion()) {
            if (parts["${uuid}__0"] != null) JsonPrimitive(parts.count { FILE_PART.matches(it.name) && it.name.startsWith("${uuid}__") }) else null
        } else {
            parts[uuid]?.let { JsonParser.parseString(it.text).asJsonObject.get("value") }
        }
        val blank = value == null || value.isBlank() ||
            (item.get("element_type").asString == "PHONE" && value.asJsonObject.get("number")?.asString.isNullOrBlank())
        if (!blank) valuesByNode[node] = value!!
    }

    val graph = questionnaire.getAsJsonObject("graph")
    val reachable = graph?.let { reachableNodes(it, valuesByNode) }
    for (item in items) {
        val type = item.get("element_type").asString
        if (type in DISPLAY_ONLY) continue
        val uuid = item.get("uuid").asString
        val node = item.get("value")?.takeIf { !it.isJsonNull }?.asString
        val title = item.get("title")?.takeIf { !it.isJsonNull }?.asString ?: uuid
        val visible = if (graph == null || node == null) {
            holds(item.getAsJsonObject("condition"), valuesByNode, whenAbsent = true)
        } else {
            node in reachable!! && holds(graph.getAsJsonObject("nodes")?.getAsJsonObject(node)?.getAsJsonObject("condition"), valuesByNode, whenAbsent = true)
        }
        if (!visible) continue
        val required = item.get("is_required")?.asBoolean == true ||
            holds(item.getAsJsonObject("required_if"), valuesByNode, whenAbsent = false)
        val value = valuesByNode[node ?: uuid]
        if (value == null) {
            if (required) return error(400, "$title: this question is required")
            continue
        }
        answerProblem(item, type, uuid, value, parts, required)?.let { return error(400, "$title: $it") }
        if (type == "CONSENT" && required && value.asBoolean != true) return error(400, "$title: consent is required")
    }
    synchronized(accepted) {
        accepted[this] = parts.associate { part -> part.name to (part.fileName?.let { "$it (${part.bytes.size} bytes)" } ?: part.text) }
    }
    return advance()
}

/** What is wrong with a visible question's answer, or null. */
private fun answerProblem(
    item: JsonObject,
    type: String,
    uuid: String,
    value: JsonElement,
    parts: List<UploadFormPart>,
    required: Boolean,
): String? {
    val choices = item.getAsJsonArray("choices")?.map { it.asJsonObject } ?: emptyList()
    val extraText = parts[uuid]?.let { JsonParser.parseString(it.text).asJsonObject.get("text")?.asString }.orEmpty()
    fun choiceProblem(picked: List<String>): String? {
        val offered = choices.associateBy { it.get("value").asString }
        picked.firstOrNull { it !in offered }?.let { return "\"$it\" is not one of the choices" }
        val needsText = picked.any { offered[it]?.get("requires_text_input")?.asBoolean == true }
        return if (needsText && extraText.isBlank()) "the chosen option needs its text" else null
    }
    return when (type) {
        "SINGLE_CHOICE", "DROPDOWN" -> choiceProblem(listOf(value.asString))
        "MULTIPLE_CHOICE" -> choiceProblem(value.asJsonArray.map { it.asString })
        "PHONE" -> if (value.isJsonObject && value.asJsonObject.has("callingCode") && value.asJsonObject.has("number")) null else "invalid phone number"
        "ADDRESS" -> if (!required) null else ADDRESS_PARTS.firstOrNull { value.asJsonObject.get(it)?.asString.isNullOrBlank() }?.let { "address $it is missing" }
        "COUNTRY" -> if (value.asString.length == 3) null else "country must be an ISO alpha-3 code"
        "IMAGE", "FILE_UPLOAD" -> {
            val count = value.asInt
            val maxFiles = item.get("max_files")?.takeIf { !it.isJsonNull }?.asInt ?: 1
            when {
                count > maxFiles -> "at most $maxFiles files"
                (0 until count).any { parts["${uuid}__${it}"]?.fileName == null } -> "file part missing"
                (0 until count).any { parts["${uuid}__${it}_mimetype"]?.text.isNullOrEmpty() } -> "file mimetype missing"
                else -> null
            }
        }
        else -> null
    }
}

/** The graph's nodes on the path the answers take; a branching node without an answer ends it. */
private fun reachableNodes(graph: JsonObject, values: Map<String, JsonElement>): Set<String> {
    val nodes = graph.getAsJsonObject("nodes") ?: JsonObject()
    val visited = mutableSetOf<String>()
    var current: String? = graph.get("start_node")?.asString
    while (current != null && visited.add(current)) {
        val node = nodes.getAsJsonObject(current) ?: break
        val branches = node.getAsJsonArray("branches")?.map { it.asJsonObject } ?: emptyList()
        current = if (branches.isEmpty()) {
            node.get("next")?.takeIf { !it.isJsonNull }?.asString
        } else {
            if (values[current] == null) break
            branches.firstOrNull { holds(it, values, whenAbsent = true) }?.get("goto")?.asString
                ?: node.get("next")?.takeIf { !it.isJsonNull }?.asString
        }
    }
    return visited
}

/** Whether a {rules, logic} object holds; [whenAbsent] when there is none or it has no rules. */
private fun holds(condition: JsonObject?, values: Map<String, JsonElement>, whenAbsent: Boolean): Boolean {
    val rules = condition?.getAsJsonArray("rules")?.map { it.asJsonObject }
    if (rules.isNullOrEmpty()) return whenAbsent
    val results = rules.map { ruleHolds(it, values) }
    return if (condition.get("logic")?.asString.equals("or", ignoreCase = true)) results.any { it } else results.all { it }
}

private fun ruleHolds(rule: JsonObject, values: Map<String, JsonElement>): Boolean {
    val operator = rule.get("operator")?.asString?.lowercase() ?: "equals"
    val answer = values[rule.get("field")?.asString] ?: return operator == "is_empty"
    val expected = rule.get("value")
    val answerTexts = if (answer.isJsonArray) answer.asJsonArray.map { it.asString } else listOf(answer.asString)
    val expectedTexts = when {
        expected == null || expected.isJsonNull -> emptyList()
        expected.isJsonArray -> expected.asJsonArray.map { it.asString }
        else -> listOf(expected.asString)
    }
    fun number(e: JsonElement?) = e?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()
    val compared = number(answer)?.let { a -> number(expected)?.let { b -> a.compareTo(b) } }
    return when (operator) {
        "equals" -> answerTexts.sameAs(expectedTexts)
        "not_equals" -> !answerTexts.sameAs(expectedTexts)
        "contains" -> expectedTexts.isNotEmpty() && answerTexts.any { it.contains(expectedTexts[0], ignoreCase = true) }
        "greater_than" -> compared != null && compared > 0
        "greater_than_or_equals" -> compared != null && compared >= 0
        "less_than" -> compared != null && compared < 0
        "less_than_or_equals" -> compared != null && compared <= 0
        "in" -> answerTexts.any { it in expectedTexts }
        "not_in" -> answerTexts.none { it in expectedTexts }
        "is_empty" -> false
        "is_not_empty" -> true
        else -> false
    }
}

/** Equal as sets of texts, numbers compared by value ("5" and "5.0"). */
private fun List<String>.sameAs(other: List<String>): Boolean =
    map { it.toDoubleOrNull()?.toString() ?: it }.toSet() == other.map { it.toDoubleOrNull()?.toString() ?: it }.toSet()

private fun JsonElement.isBlank(): Boolean = isJsonNull ||
    (isJsonPrimitive && asJsonPrimitive.isString && asString.isBlank()) ||
    (this is JsonArray && size() == 0) ||
    (isJsonObject && asJsonObject.entrySet().all { (_, v) -> v.isJsonNull || (v.isJsonPrimitive && v.asString.isBlank()) })

private fun JsonObject.isFileQuestion() = get("element_type").asString in setOf("IMAGE", "FILE_UPLOAD")

private val FILE_PART = Regex(""".+__\d+""")
private val DISPLAY_ONLY = setOf("SECTION_HEADER", "SEPARATOR", "HEADING", "PARAGRAPH")
private val ADDRESS_PARTS = listOf("street", "city", "state", "postalCode", "country")
