// Stand-in for the verification API's document AI endpoint (part of VerificationApiServer): checks the document
// it is sent the way the API does (a document_key the session's document_ai_documents require, a file of a type
// that document allows, a file that can be read), records it among the uploaded document keys, answers a
// rejection with the attempts left when it refuses it, and moves the session to its next step once every
// required document is in.
package verificationapi

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.WeakHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

internal fun VerificationApiServer.documentAiRoutes(): Map<String, (RecordedRequest) -> MockResponse> = mapOf(
    "POST /v3/document-ai/documents/" to { request -> uploadDocumentAi(request) },
)

/** What the session's document AI step has received: the keys accepted, in order, and the attempts per key. */
private class DocumentAiUploads {
    val uploaded = linkedSetOf<String>()
    val attempts = mutableMapOf<String, Int>()
}

private val documentAiUploads = WeakHashMap<VerificationApiServer, DocumentAiUploads>()

private const val DOCUMENT_AI_MAX_ATTEMPTS = 3

/** The types a document allows when its allowed_file_types is not configured. */
private val DOCUMENT_AI_DEFAULT_TYPES = listOf("application/pdf", "image/jpeg", "image/png", "image/webp")

private val EXTENSION_MIME_TYPES = mapOf(
    "pdf" to "application/pdf", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
    "webp" to "image/webp", "tiff" to "image/tiff", "tif" to "image/tiff",
)

private fun VerificationApiServer.uploadDocumentAi(request: RecordedRequest): MockResponse {
    if (currentStep != "DOCUMENT_AI") return error(400, "The session is not at the document AI step")
    val parts = request.uploadFormParts() ?: return error(400, "multipart/form-data is required")
    val key = parts["document_key"]?.text
    val document = parts["document"]
    if (key.isNullOrEmpty() || document == null || document.bytes.isEmpty()) {
        return error(400, "document_key and document are required")
    }
    if (parts["locale"]?.text.isNullOrEmpty()) return error(400, "locale is required")

    val required = stepRaw().getAsJsonArray("document_ai_documents")?.map { it.asJsonObject } ?: emptyList()
    val spec = required.firstOrNull { it.get("document_key")?.asString == key }
        ?: return error(400, "Unknown document_key: $key")

    val uploads = synchronized(documentAiUploads) { documentAiUploads.getOrPut(this) { DocumentAiUploads() } }
    synchronized(uploads) {
        val allowed = spec.getAsJsonArray("allowed_file_types")?.map { it.asString }?.takeIf { it.isNotEmpty() }
            ?.map { type -> if ("/" in type) type else EXTENSION_MIME_TYPES[type.removePrefix(".").lowercase()] ?: "application/$type" }
            ?: DOCUMENT_AI_DEFAULT_TYPES
        val sniffed = sniffFileMimeType(document.bytes)
        val declared = document.contentType?.substringBefore(';')?.trim()
        val reason = when {
            sniffed == null || sniffed !in allowed || (declared != null && declared != sniffed) -> "DOCUMENT_AI_UNSUPPORTED_FILE"
            sniffed == "application/pdf" && pdfRefusal(document.bytes, null) { check(it.numberOfPages > 0) } != null -> "DOCUMENT_AI_UNREADABLE_DOCUMENT"
            sniffed != "application/pdf" && !imageFileDecodes(document.bytes, sniffed) -> "DOCUMENT_AI_UNREADABLE_DOCUMENT"
            else -> null
        }

        val answer = JsonObject()
        if (reason != null) {
            val used = (uploads.attempts[key] ?: 0) + 1
            uploads.attempts[key] = used
            val left = (DOCUMENT_AI_MAX_ATTEMPTS - used).coerceAtLeast(0)
            answer.addProperty("valid", false)
            answer.addProperty("next_step", currentStep)
            answer.add("uploaded_document_keys", JsonArray().apply { uploads.uploaded.forEach { add(it) } })
            answer.add("rejection", JsonObject().apply {
                addProperty("can_retry", left > 0)
                addProperty("retries_left", left)
                addProperty("attempts_used", used)
                addProperty("max_attempts", DOCUMENT_AI_MAX_ATTEMPTS)
                add("reasons", JsonArray().apply { add(reason) })
                add("missing_fields", JsonArray())
            })
            return json(200, answer)
        }

        uploads.uploaded.add(key)
        val keys = JsonArray().apply { uploads.uploaded.forEach { add(it) } }
        val missing = required.map { it.get("document_key").asString }.filter { it !in uploads.uploaded }
        if (missing.isEmpty()) return advance(JsonObject().apply { add("uploaded_document_keys", keys) })
        answer.addProperty("valid", true)
        answer.addProperty("next_step", currentStep)
        answer.add("uploaded_document_keys", keys)
        answer.add("required_document_keys", JsonArray().apply { missing.forEach { add(it) } })
        return json(200, answer)
    }
}
