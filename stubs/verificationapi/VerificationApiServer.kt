// Stand-in for the Didit verification API, which can't be had here: a small server on localhost (okhttp's
// MockWebServer) that computes every answer from the session file it is started with and from what it is
// sent. The session file is JSON: session_id, session_token, status, features, any other SessionStepRaw field
// shared by all steps (white_label_customization, ...), "steps": [{"step": "OCR", "data": {...the step's
// SessionStepRaw fields...}}, ...] in order, "final_status" (the status once all steps are done) and
// "workflows": {"<id>": {"label", "can_retry", "retry_attempts_used", "max_retry_attempts"}}.
// start() points the SDK at it through the system properties didit.sdk.baseUrl and didit.sdk.webUrl.
package verificationapi

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException

class VerificationApiServer(sessionJson: String) {

    /** Answers a request to one endpoint ("METHOD /path/"). */
    internal fun interface Route : (RecordedRequest) -> MockResponse

    internal val session: JsonObject = JsonParser.parseString(sessionJson).asJsonObject
    internal val gson = Gson()

    private val steps: List<JsonObject> = session.getAsJsonArray("steps")?.map { it.asJsonObject } ?: emptyList()
    private val workflows: JsonObject = session.getAsJsonObject("workflows") ?: JsonObject()
    private val sessionToken: String = session.get("session_token").asString

    @Volatile private var stepIndex = 0
    @Volatile private var status: String = session.get("status").asString
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    private val routes: Map<String, (RecordedRequest) -> MockResponse> = coreRoutes() + phoneEmailRoutes() + faceRoutes() + questionnaireRoutes() + kybRoutes() + documentRoutes() + nfcRoutes() + poaRoutes() + documentAiRoutes()

    private val server = MockWebServer()

    /** Starts listening on the localhost port (a free one for 0) and points the SDK at it; returns the base URL. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("localhost"), port)
        val url = server.url("/").toString().trimEnd('/')
        System.setProperty("didit.sdk.baseUrl", url)
        System.setProperty("didit.sdk.webUrl", url)
        return url
    }

    val port: Int get() = server.port

    fun shutdown() {
        sockets.forEach { it.close(1000, null) }
        server.shutdown()
    }

    /** The step the session is at: the first not yet done, FINISHED after the last. */
    val currentStep: String
        get() = steps.getOrNull(stepIndex)?.get("step")?.asString ?: "FINISHED"

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: return error(400, "Bad request")
        if (path == "/ws/session_status/") return sessionStatusSocket(request)
        WORKFLOW_SESSION.matchEntire(path)?.let { return createSession(request, it.groupValues[1]) }
        if (request.method == "GET") activeLivenessPage(path)?.let { return it }
        val route = routes["${request.method} $path"] ?: return error(404, "Not found")
        if (request.getHeader("Session-Token") != sessionToken) return error(403, "Session expired")
        return route(request)
    }

    private fun coreRoutes(): Map<String, Route> = mapOf(
        "GET /v1/session/current-step/" to Route { json(200, stepRaw()) },
        "POST /v1/session/events/" to Route { request ->
            // JSON, or multipart with the event's JSON in the "event" part and its file
            val event = request.uploadFormParts()?.get("event")?.text ?: request.body.readUtf8()
            val fields = JsonParser.parseString(event).asJsonObject
            if (fields.has("event_type") && fields.has("step")) json(201, JsonObject()) else error(400, "event_type and step are required")
        },
    )

    /** The current step as GET /v1/session/current-step/ gives it (a SessionStepRaw). */
    internal fun stepRaw(): JsonObject {
        val raw = JsonObject()
        for ((key, value) in session.entrySet()) {
            if (key !in SESSION_FILE_ONLY) raw.add(key, value)
        }
        steps.getOrNull(stepIndex)?.getAsJsonObject("data")?.entrySet()?.forEach { (key, value) -> raw.add(key, value) }
        raw.addProperty("current_step", currentStep)
        raw.addProperty("status", status)
        return raw
    }

    /**
     * The step POST was accepted: the session moves to its next step. Answers the NextStepResponse:
     * valid, next_step, status and the next step's data.
     */
    internal fun advance(extra: JsonObject? = null): MockResponse {
        stepIndex++
        status = if (stepIndex >= steps.size) session.get("final_status")?.asString ?: "In Review" else "In Progress"
        notifySockets()
        val answer = JsonObject()
        answer.addProperty("valid", true)
        answer.addProperty("next_step", currentStep)
        answer.addProperty("status", status)
        steps.getOrNull(stepIndex)?.getAsJsonObject("data")?.entrySet()?.forEach { (key, value) -> answer.add(key, value) }
        extra?.entrySet()?.forEach { (key, value) -> answer.add(key, value) }
        return json(200, answer)
    }

    internal fun json(code: Int, body: JsonElement): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    internal fun error(code: Int, detail: String): MockResponse =
        json(code, JsonObject().apply { addProperty("detail", detail) })

    private fun createSession(request: RecordedRequest, workflowId: String): MockResponse {
        if (request.method != "POST") return error(405, "Method not allowed")
        val workflow = workflows.getAsJsonObject(workflowId) ?: return error(404, "Workflow not found")
        if (request.requestUrl?.queryParameter("device_id").isNullOrBlank()) return error(400, "device_id is required")
        if (request.jsonBody()?.has("fingerprint_v2") != true) return error(400, "fingerprint_v2 is required")
        val answer = JsonObject().apply {
            addProperty("session_id", session.get("session_id").asString)
            addProperty("session_token", sessionToken)
            addProperty("url", "${server.url("/")}session/$sessionToken")
            addProperty("status", status)
            addProperty("workflow_id", workflowId)
            addProperty("workflow_label", workflow.get("label")?.asString ?: workflowId)
            addProperty("requires_email", false)
            addProperty("is_existing_session", stepIndex > 0)
            add("can_retry", workflow.get("can_retry"))
            add("retry_attempts_used", workflow.get("retry_attempts_used"))
            add("max_retry_attempts", workflow.get("max_retry_attempts"))
            add("session_step", stepRaw())
        }
        return json(201, answer)
    }

    private fun sessionStatusSocket(request: RecordedRequest): MockResponse {
        if (request.requestUrl?.queryParameter("session_token") != sessionToken) return error(403, "Session expired")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets.add(webSocket)
                webSocket.send(statusFrame(currentStep))
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                sockets.remove(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets.remove(webSocket)
            }
        })
    }

    /**
     * After a step, the backend may process for a while: a step whose entry has "processing_ms" is first
     * reported as current_step_v2 while current_step still names the step before it, then both agree.
     */
    private fun notifySockets() {
        val step = currentStep
        val processingMs = steps.getOrNull(stepIndex)?.get("processing_ms")?.asLong ?: 0L
        val previous = steps.getOrNull(stepIndex - 1)?.get("step")?.asString
        // the frames follow the step's answer, as the backend reports after it has answered
        Thread {
            Thread.sleep(ANSWER_DELAY_MS)
            if (processingMs > 0 && previous != null) {
                sockets.forEach { it.send(statusFrame(previous, step)) }
                Thread.sleep(processingMs)
            }
            sockets.forEach { it.send(statusFrame(step)) }
        }.start()
    }

    private fun statusFrame(step: String, stepV2: String = step): String =
        gson.toJson(mapOf("current_step" to step, "current_step_v2" to stepV2))

    private companion object {
        val WORKFLOW_SESSION = Regex("/v1/workflows/([^/]+)/session/")
        val SESSION_FILE_ONLY = setOf("steps", "workflows", "final_status", "session_token")
        const val ANSWER_DELAY_MS = 300L
    }
}

/** The request's body as a JSON object, or null when it is not one. */
internal fun RecordedRequest.jsonBody(): JsonObject? =
    try { JsonParser.parseString(body.readUtf8()).asJsonObject } catch (_: Exception) { null }

/** A multipart part: its name, its bytes, the content type it was sent with, and the file name for a file part. */
internal class UploadFormPart(val name: String, val bytes: ByteArray, val contentType: String?, val fileName: String?) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** The last part named [name]. */
internal operator fun List<UploadFormPart>.get(name: String): UploadFormPart? = lastOrNull { it.name == name }

/** The parts of a multipart/form-data request in order; null when the request is not multipart. */
internal fun RecordedRequest.uploadFormParts(): List<UploadFormPart>? {
    val boundary = getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
    if (boundary.isNullOrEmpty()) return null
    val parts = mutableListOf<UploadFormPart>()
    MultipartReader(body, boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
            val fileName = Regex("""\bfilename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            parts += UploadFormPart(name, part.body.readByteArray(), part.headers["Content-Type"], fileName)
        }
    }
    return parts
}

/** The file type its first bytes show: a MIME type, or null when it is none of the known ones. */
internal fun sniffFileMimeType(bytes: ByteArray): String? {
    fun startsWith(vararg b: Int) = bytes.size >= b.size && b.indices.all { bytes[it] == b[it].toByte() }
    return when {
        startsWith(0xFF, 0xD8, 0xFF) -> "image/jpeg"
        startsWith(0x89, 'P'.code, 'N'.code, 'G'.code) -> "image/png"
        startsWith('I'.code, 'I'.code, 0x2A, 0x00) || startsWith('M'.code, 'M'.code, 0x00, 0x2A) -> "image/tiff"
        startsWith('R'.code, 'I'.code, 'F'.code, 'F'.code) && bytes.size >= 12 &&
            String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
        startsWith('%'.code, 'P'.code, 'D'.code, 'F'.code, '-'.code) -> "application/pdf"
        else -> null
    }
}

/**
 * The API's refusal of a PDF that does not open with [password]: encrypted without its right password, or
 * unreadable; null when it opens, after [read] has read it.
 */
internal fun VerificationApiServer.pdfRefusal(bytes: ByteArray, password: String?, read: (PDDocument) -> Unit = {}): MockResponse? =
    try {
        Loader.loadPDF(bytes, password ?: "").use(read)
        null
    } catch (e: InvalidPasswordException) {
        error(
            400,
            if (password == null) "The PDF is encrypted. Please upload a decrypted PDF or a photo instead."
            else "The PDF password is incorrect. Please provide the correct password.",
        )
    } catch (e: Exception) {
        error(400, "We couldn't process your PDF. Please upload another document or a photo instead.")
    }

/** The field's text, trimmed; null when it is missing, not a primitive or empty. */
internal fun JsonObject.text(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }

/** The mean luminance of a sample grid of the picture and its spread: (nearly) one colour has a spread under 4. */
internal fun lumaMeanAndSpread(picture: java.awt.image.BufferedImage): Pair<Double, Double> {
    val lumas = ArrayList<Double>()
    val stepX = maxOf(1, picture.width / 32)
    val stepY = maxOf(1, picture.height / 32)
    for (y in 0 until picture.height step stepY) {
        for (x in 0 until picture.width step stepX) {
            val rgb = picture.getRGB(x, y)
            lumas.add(0.299 * (rgb shr 16 and 0xFF) + 0.587 * (rgb shr 8 and 0xFF) + 0.114 * (rgb and 0xFF))
        }
    }
    val mean = lumas.average()
    return mean to Math.sqrt(lumas.sumOf { (it - mean) * (it - mean) } / lumas.size)
}
