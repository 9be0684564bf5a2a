// Stand-in for the verification API's proof-of-address endpoint (part of VerificationApiServer): checks the
// document it is sent the way the API does (the mimetype it claims, an image that decodes or a PDF that opens,
// the password of an encrypted PDF, the age of a dated PDF against the session's poa_documents_allowed) and
// then moves the session to its next step, or answers the error the SDK reads (detail, max_age_months).
package verificationapi

import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.time.format.DateTimeParseException
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.apache.pdfbox.text.PDFTextStripper

internal fun VerificationApiServer.poaRoutes(): Map<String, (RecordedRequest) -> MockResponse> = mapOf(
    "POST /v2/poa/ocr/" to { request -> poaOcr(request) },
)

/** Whether an image decodes (WebP, which the JDK cannot decode, by its header only). */
internal fun imageFileDecodes(bytes: ByteArray, mimeType: String): Boolean =
    if (mimeType == "image/webp") bytes.size > 12
    else runCatching { ImageIO.read(ByteArrayInputStream(bytes)) != null }.getOrDefault(false)

private val POA_MIME_TYPES = setOf("image/jpeg", "image/png", "image/tiff", "image/webp", "application/pdf")
private val ISO_DATE = Regex("""\b(\d{4}-\d{2}-\d{2})\b""")

private fun VerificationApiServer.poaOcr(request: RecordedRequest): MockResponse {
    if (currentStep != "PROOF_OF_ADDRESS") return error(400, "The session is not at the proof of address step")
    val parts = request.uploadFormParts() ?: return error(400, "multipart/form-data is required")
    val mimeType = parts["document_mimetype"]?.text
    val document = parts["document"]
    if (mimeType.isNullOrEmpty() || document == null || document.bytes.isEmpty()) {
        return error(400, "document and document_mimetype are required")
    }
    if (mimeType !in POA_MIME_TYPES) return error(400, "POA_DOCUMENT_NOT_SUPPORTED")
    if (sniffFileMimeType(document.bytes) != mimeType) return error(400, "The document is not a $mimeType file")

    if (mimeType != "application/pdf") {
        if (!imageFileDecodes(document.bytes, mimeType)) return error(400, "The image could not be read")
        return advance()
    }

    var text = ""
    pdfRefusal(document.bytes, parts["document_password"]?.text) { text = PDFTextStripper().getText(it) }?.let { return it }

    // The newest date the document shows is its issue date; it must be within the longest age the session allows.
    val issued = ISO_DATE.findAll(text).mapNotNull {
        try { LocalDate.parse(it.groupValues[1]) } catch (e: DateTimeParseException) { null }
    }.maxOrNull()
    val maxAgeMonths = stepRaw().getAsJsonObject("poa_documents_allowed")?.entrySet()
        ?.flatMap { (_, country) -> country.asJsonObject.entrySet().map { it.value.asJsonObject } }
        ?.filter { it.get("enabled")?.asInt == 1 }
        ?.mapNotNull { it.get("age_months")?.takeIf { age -> !age.isJsonNull }?.asInt }
        ?.maxOrNull()
    if (issued != null && maxAgeMonths != null && issued.isBefore(LocalDate.now().minusMonths(maxAgeMonths.toLong()))) {
        return json(400, JsonObject().apply {
            addProperty("detail", "POA_DOCUMENT_EXPIRED")
            addProperty("max_age_months", maxAgeMonths)
        })
    }
    return advance()
}
