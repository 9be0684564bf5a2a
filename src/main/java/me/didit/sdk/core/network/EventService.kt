/*
 * Builds each event as JSON holding the type, component, step, metadata and a millisecond
 * timestamp, then posts it on a background IO scope. When a file is attached, the JSON goes in an
 * "event" form field and the bytes in a "file" field. The helper methods only fix the type,
 * component, step and metadata keys before calling sendEvent. The request uses
 * ApiClient.httpClient, so a send made before ApiClient.initialize throws inside the coroutine and
 * is only logged.
 */
package me.didit.sdk.core.network

import android.util.Log
import com.google.gson.Gson
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts the session's events (steps shown, buttons, uploads, failures, camera errors) to the
 * verification API, with the file the event is about when there is one. Sending never blocks the caller
 * and a failure is only logged.
 */
internal object EventService {

    private const val EVENTS_PATH = "/v1/session/events/"

    /**
     * SupervisorJob keeps one failed send from cancelling the others. The scope is never
     * cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()

    fun sendEvent(
        type: SessionEventType,
        component: SessionEventComponent,
        step: SessionEventStep,
        metadata: Map<String, Any?> = emptyMap(),
        fileBytes: ByteArray? = null,
    ) {
        // With no session token the event is dropped silently. The token is read here, when the
        // event is queued, not when it is sent.
        val token = ApiClient.sessionToken ?: return
        // Serialized on the caller's thread, so the metadata is captured as it is at call time.
        val body = gson.toJson(
            mapOf(
                "event_type" to type.value,
                "component" to component.value,
                "step" to step.value,
                "metadata" to metadata,
                "timestamp" to System.currentTimeMillis(),
            ),
        )
        scope.launch {
            try {
                val request = Request.Builder()
                    .url(ApiConfig.url(EVENTS_PATH))
                    .header("Session-Token", token)
                    .post(
                        if (fileBytes == null) {
                            body.toRequestBody("application/json".toMediaType())
                        } else {
                            MultipartBody.Builder().setType(MultipartBody.FORM)
                                .addFormDataPart("event", body)
                                .addFormDataPart("file", "file", fileBytes.toRequestBody("application/octet-stream".toMediaType()))
                                .build()
                        },
                    )
                    .build()
                // The response is closed without being read. HTTP error statuses are not checked;
                // only exceptions reach the log.
                ApiClient.httpClient.newCall(request).execute().close()
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.w(SdkLogger.TAG, "[EventService] ${type.value} not sent: ${e.message}")
                }
            }
        }
    }

    /**
     * Caller metadata wins over "action" on a key clash, because the right-hand map wins in the
     * plus.
     */
    fun buttonClicked(
        component: SessionEventComponent,
        step: SessionEventStep,
        action: String,
        metadata: Map<String, Any?>? = null,
    ) = sendEvent(SessionEventType.BUTTON_CLICKED, component, step, mapOf("action" to action) + metadata.orEmpty())

    /**
     * Always tagged with the PRIMARY_BUTTON component.
     */
    fun stepRendered(step: SessionEventStep) =
        sendEvent(SessionEventType.STEP_RENDERED, SessionEventComponent.PRIMARY_BUTTON, step)

    fun attemptFailed(step: SessionEventStep, component: SessionEventComponent, error: String) =
        sendEvent(SessionEventType.ATTEMPT_FAILED, component, step, mapOf("error" to error))

    /**
     * Sent as a LOG event with the current session id. Caller metadata can override code, message
     * or session_id.
     */
    fun cameraErrorLog(
        code: String,
        step: SessionEventStep,
        component: SessionEventComponent,
        message: String? = null,
        metadata: Map<String, Any?>? = null,
    ) = sendEvent(
        SessionEventType.LOG,
        component,
        step,
        mapOf("code" to code, "message" to message, "session_id" to DiditSdk.getSessionId()) + metadata.orEmpty(),
    )

    /**
     * Only the hash and size are reported; imageData itself is not attached as fileBytes.
     */
    fun documentCaptured(isFront: Boolean, imageData: ByteArray, finalHash: String) = sendEvent(
        SessionEventType.FILE_UPLOADED,
        SessionEventComponent.DOCUMENT_CAMERA,
        if (isFront) SessionEventStep.DOCUMENT_CAPTURE_FRONT else SessionEventStep.DOCUMENT_CAPTURE_BACK,
        mapOf("file_hash" to finalHash, "size" to imageData.size, "capture_photo_method" to "camera"),
    )

    fun documentUploaded(isFront: Boolean, data: ByteArray, hash: String, mimeType: String) = sendEvent(
        SessionEventType.FILE_UPLOADED,
        SessionEventComponent.DOCUMENT_UPLOAD_INPUT,
        if (isFront) SessionEventStep.DOCUMENT_UPLOAD_FRONT else SessionEventStep.DOCUMENT_UPLOAD_BACK,
        mapOf("file_hash" to hash, "size" to data.size, "mime_type" to mimeType),
    )

    /**
     * A null image is reported with size 0.
     */
    fun poaUploaded(imageData: ByteArray?, hash: String, mimeType: String) = sendEvent(
        SessionEventType.FILE_UPLOADED,
        SessionEventComponent.POA_UPLOAD_INPUT,
        SessionEventStep.POA_UPLOAD,
        mapOf("file_hash" to hash, "size" to (imageData?.size ?: 0), "mime_type" to mimeType),
    )

    fun questionnaireSubmitted(questionnaireId: String, isError: Boolean, message: String? = null) = sendEvent(
        SessionEventType.FORM_SUBMITTED,
        SessionEventComponent.PRIMARY_BUTTON,
        SessionEventStep.QUESTIONNAIRE_VIEW,
        mapOf("questionnaire_id" to questionnaireId, "is_error" to isError, "message" to message),
    )

    /**
     * Lowercase hex of the SHA-256 digest, always 64 characters.
     */
    fun sha256Hash(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
}
