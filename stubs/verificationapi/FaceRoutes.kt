// Stand-in for the verification API's face endpoints and its active-liveness web page (part of
// VerificationApiServer). POST /v1/face/analyze/ checks the multipart selfie it is sent the way the API does
// (locale and is_photo_auto_captured present, an image that decodes) and refuses an unusable one (blank, too
// dark, too bright) with its feedback code; a usable one moves the session to its next step. The web page at
// /<lang>/session/<token> stands in for the verification web app: it runs "active liveness" by posting to
// POST /v1/face/active-liveness/ and then tells the SDK through the WebView bridge that it is done.
package verificationapi

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

private val FACE_STEPS = setOf("FACE", "LIVENESS", "FACE_MATCH", "AGE_ESTIMATION")

internal fun VerificationApiServer.faceRoutes(): Map<String, (RecordedRequest) -> MockResponse> = mapOf(
    "POST /v1/face/analyze/" to { request -> analyzeFace(request) },
    "POST /v1/face/active-liveness/" to { _ ->
        if (currentStep !in FACE_STEPS) error(400, "The session is not at a face step") else advance()
    },
)

private fun VerificationApiServer.analyzeFace(request: RecordedRequest): MockResponse {
    if (currentStep !in FACE_STEPS) return error(400, "The session is not at a face step")
    val parts = request.uploadFormParts() ?: return error(400, "multipart/form-data is required")
    val texts = parts.filter { it.fileName == null }.associate { it.name to it.text }
    if (texts["locale"].isNullOrEmpty()) return error(400, "locale is required")
    if (texts["is_photo_auto_captured"] !in setOf("true", "false")) return error(400, "is_photo_auto_captured is required")
    val imageBytes = parts["image"]?.takeIf { it.fileName != null }?.bytes ?: return error(400, "image is required")
    val image = try {
        ImageIO.read(ByteArrayInputStream(imageBytes))
    } catch (e: Exception) {
        null
    } ?: return error(400, "image is not a valid image")

    // Luminance of a sample grid: a blank picture has no face, and a face needs usable light.
    val (mean, spread) = lumaMeanAndSpread(image)
    val feedback = when {
        spread < 4.0 -> "NO_FACE_DETECTED"
        mean < 40.0 -> "LOW_FACE_LUMINANCE"
        mean > 225.0 -> "HIGH_FACE_LUMINANCE"
        else -> null
    }
    if (feedback != null) {
        val refusal = JsonObject()
        refusal.addProperty("valid", false)
        refusal.add("feedback_codes", JsonArray().apply { add(feedback) })
        refusal.addProperty("detail", "The selfie could not be used ($feedback)")
        return json(400, refusal)
    }
    return advance()
}

/** The verification web page for the session's active liveness, or null when [path] is not one. */
internal fun VerificationApiServer.activeLivenessPage(path: String): MockResponse? {
    val sessionToken = session.get("session_token").asString
    if (!Regex("/[A-Za-z-]+/session/[^/]+").matches(path) || !path.endsWith("/$sessionToken")) return null
    val page = """
        <!DOCTYPE html>
        <html><head><meta name="viewport" content="width=device-width, initial-scale=1"></head>
        <body>
        <p>Active liveness</p>
        <script>
          function tell(message) { window.DiditAndroid && window.DiditAndroid.postMessage(JSON.stringify(message)); }
          navigator.mediaDevices.getUserMedia({ video: true })
            .then(function (stream) {
              stream.getTracks().forEach(function (t) { t.stop(); });
              return fetch('/v1/face/active-liveness/', { method: 'POST', headers: { 'Session-Token': '$sessionToken' } });
            })
            .then(function (response) {
              if (response.ok) tell({ type: 'completed' });
              else tell({ type: 'error', code: 'liveness_failed', message: 'HTTP ' + response.status });
            })
            .catch(function (e) { tell({ type: 'error', code: 'camera_error', message: String(e) }); });
        </script>
        </body></html>
    """.trimIndent()
    return MockResponse().setResponseCode(200).setHeader("Content-Type", "text/html; charset=utf-8").setBody(page)
}
