// Stand-in for the verification API's document endpoint (part of VerificationApiServer).
// POST /v1/kyc/ocr/ checks the multipart it is sent the way the API does: document_type, country,
// capture_method, image_mimetype, locale and an image are required; the document type must be one the
// session allows for that country (else DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION); the image must decode (a
// PDF must open, an encrypted one with its user password in image_password). An image with nothing on it (a
// blank frame) is answered valid=false. Otherwise the session moves on: after the front of a two-sided
// document to OCR_BACK (the step the session file lists after OCR), after a passport past OCR_BACK to the
// step after it.
package verificationapi

import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

private val CAPTURE_METHODS = setOf("CAMERA_SCAN", "UPLOAD")
private const val PASSPORT_CODE = "P"

internal fun VerificationApiServer.documentRoutes(): Map<String, (RecordedRequest) -> MockResponse> = mapOf(
    "POST /v1/kyc/ocr/" to { request -> readDocument(request) },
)

private fun VerificationApiServer.readDocument(request: RecordedRequest): MockResponse {
    val step = currentStep
    if (step != "OCR" && step != "OCR_BACK") return error(400, "The session is not at a document step")
    val parts = request.uploadFormParts() ?: return error(400, "multipart/form-data is required")
    val texts = parts.filter { it.fileName == null }.associate { it.name to it.text }
    for (field in listOf("document_type", "country", "capture_method", "image_mimetype", "locale")) {
        if (texts[field].isNullOrEmpty()) return error(400, "$field is required")
    }
    val documentType = texts.getValue("document_type")
    val country = texts.getValue("country").uppercase()
    if (texts["capture_method"] !in CAPTURE_METHODS) return error(400, "capture_method is not valid")
    val image = parts["image"]?.takeIf { it.fileName != null }?.bytes ?: return error(400, "image is required")

    val allowed = stepRaw().getAsJsonObject("documents_allowed")
    if (allowed != null) {
        val enabled = allowed.getAsJsonObject(country)?.getAsJsonObject(documentType)?.get("enabled")?.asInt == 1
        if (!enabled) {
            return error(400, "DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION: $documentType from $country is not accepted")
        }
    }

    if (texts["image_mimetype"] == "application/pdf") {
        pdfRefusal(image, texts["image_password"])?.let { return it }
    } else {
        val picture = try {
            ImageIO.read(ByteArrayInputStream(image))
        } catch (e: Exception) {
            null
        } ?: return error(400, "image is not a valid image")
        if (lumaMeanAndSpread(picture).second < 4.0) {
            val refusal = JsonObject()
            refusal.addProperty("valid", false)
            refusal.addProperty("next_step", step)
            refusal.addProperty("detail", "No document could be read in the image")
            return json(200, refusal)
        }
    }

    val answer = advance()
    if (step == "OCR" && documentType == PASSPORT_CODE && currentStep == "OCR_BACK") return advance()
    return answer
}
