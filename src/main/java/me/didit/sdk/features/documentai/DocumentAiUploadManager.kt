/*
 * Uploads one document for the DOCUMENT_AI session step as a multipart POST and turns the server's
 * reply into observable state for the UI. uploadDocument runs on the IO dispatcher, raises the
 * uploading flag, and sends the file with the session token and device fingerprint data. It then
 * parses a NextStepResponse. A valid reply updates the completed keys and, when the session has
 * moved to another step, writes the response into the stored session data and calls onComplete. A
 * detailed rejection becomes a localized message, while any other failure or exception goes
 * through recoverAfterAmbiguousFailure, which asks the backend for the real current step; reset
 * returns all three flows to their initial values.
 */
package me.didit.sdk.features.documentai

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.DocumentAiRejection
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Callers can only read the three StateFlows; uploadDocument writes them from the IO dispatcher,
 * and context supplies localized strings and fingerprint data.
 */
class DocumentAiUploadManager(private val context: Context) {

    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    /**
     * Replaced wholesale when a response lists the uploaded keys; otherwise it grows by the one
     * key of each valid upload.
     */
    private val _completedKeys = MutableStateFlow<Set<String>>(emptySet())
    val completedKeys: StateFlow<Set<String>> = _completedKeys.asStateFlow()

    /** User-facing rejection or error message for the last upload; null when there is none. */
    private val _rejectionMessage = MutableStateFlow<String?>(null)
    val rejectionMessage: StateFlow<String?> = _rejectionMessage.asStateFlow()

    /**
     * Connect attempts give up after 30 s, and reads or writes after 120 s without progress; this
     * one client serves every upload from this manager.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /** Called with the next step once the session has moved past DOCUMENT_AI. */
    var onComplete: ((SessionCurrentStep) -> Unit)? = null

    /**
     * Does not stop an upload already running, so that upload can still set these flows after
     * reset returns.
     */
    fun reset() {
        _isUploading.value = false
        _completedKeys.value = emptySet()
        _rejectionMessage.value = null
    }

    /** Clear any existing rejection message. */
    fun clearRejection() {
        _rejectionMessage.value = null
    }

    /**
     * Results reach callers only through the flows and onComplete and are never returned;
     * exceptions raised while building, sending or parsing the request are caught below.
     */
    suspend fun uploadDocument(documentKey: String, data: ByteArray, mimeType: String) {
        withContext(Dispatchers.IO) {
            _isUploading.value = true
            val sessionToken = ApiClient.sessionToken
            // Without a token nothing is sent and no recovery is attempted; only the no-session
            // message is shown.
            if (sessionToken == null) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[DocumentAiUploadManager] No session token available")
                }
                _isUploading.value = false
                _rejectionMessage.value = context.getString(R.string.upload_error_no_session)
                return@withContext
            }

            try {
                // For example, "application/pdf" gives "document.pdf", while an unlisted type
                // falls back to "document.jpg" even though the part still declares the original
                // MIME type.
                val fileName = "document.${fileExtension(mimeType)}"
                val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("document_key", documentKey)
                    .addFormDataPart("locale", DiditSdk.languageCode)
                    .addFormDataPart(
                        "document",
                        fileName,
                        data.toRequestBody(mimeType.toMediaType())
                    )
                // Fingerprint fields are added to the builder before the body is built below, so
                // they travel in the same form body.
                DeviceFingerprintTransport.addMultipartPayload(body, context)

                val url = ApiConfig.url("/v3/document-ai/documents/")
                val request = DeviceFingerprintTransport.addHeaders(
                    Request.Builder()
                        .url(url)
                        .post(body.build())
                        .addHeader("Session-Token", sessionToken),
                    context
                ).build()

                if (SdkLogger.isEnabled) {
                    Log.d("DiditSDK", "[DocumentAiUploadManager] Uploading document to $url")
                }
                // execute blocks the current IO thread until the reply arrives, and cancelling the
                // coroutine does not abort the call.
                val response = okHttpClient.newCall(request).execute()
                val responseBody = response.body?.string()

                // Cleared before branching, so every path after a reply, including recovery and a
                // rejection, leaves the flag false and lets the user retry.
                _isUploading.value = false

                // An HTTP error or missing body leaves the outcome unknown, so the step state is
                // fetched rather than reporting a rejection.
                if (!response.isSuccessful || responseBody == null) {
                    recoverAfterAmbiguousFailure()
                    return@withContext
                }

                val nextStep = gson.fromJson(responseBody, NextStepResponse::class.java)

                // Adopt the server's list of uploaded document keys when present.
                // An invalid response never adds the current key.
                nextStep.uploadedDocumentKeys?.let { _completedKeys.value = it.toSet() }

                // For example, reasons ["DOCUMENT_AI_UNREADABLE_DOCUMENT"] with retriesLeft 2
                // shows the unreadable text followed by the plural attempts-left suffix.
                if (!nextStep.valid) {
                    // Rejection: keep the user on this step and show feedback.
                    // Without rejection details, recover the real step state instead.
                    nextStep.rejection?.let { rejection ->
                        _rejectionMessage.value = buildRejectionMessage(rejection)
                        return@withContext
                    }
                    recoverAfterAmbiguousFailure()
                    return@withContext
                }
                // The key is added locally only when the server omits its list, so a
                // server-supplied list is never mixed with local additions.
                if (nextStep.uploadedDocumentKeys == null) {
                    _completedKeys.value = _completedKeys.value + documentKey
                }
                _rejectionMessage.value = null

                val nextCurrentStep = nextStep.nextStepEnum
                // Staying on DOCUMENT_AI only updates the keys and clears the message, and
                // onComplete is not called.
                if (nextCurrentStep != SessionCurrentStep.DOCUMENT_AI) {
                    // Moved past DOCUMENT_AI: apply the response to the stored
                    // session data and notify the listener.
                    updateSessionFromResponse(nextStep)
                    onComplete?.invoke(nextCurrentStep)
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[DocumentAiUploadManager] Upload failed: ${e.message}")
                }
                _isUploading.value = false
                // A network or parse exception ends in the same backend refresh as an HTTP
                // failure.
                recoverAfterAmbiguousFailure()
            }
        }
    }

    /**
     * Assemble a user-facing rejection string from the first rejection reason.
     * A retry-count suffix is appended when retries remain.
     */
    private fun buildRejectionMessage(rejection: DocumentAiRejection): String {
        // Only the first reason picks the text, and an empty list or unknown code gives the
        // generic message; missing fields ["name", "date"] are inserted as "name, date".
        val primary = when (rejection.reasons.firstOrNull()) {
            "DOCUMENT_AI_MISSING_REQUIRED_FIELDS" ->
                context.getString(
                    R.string.document_ai_retry_missing_fields,
                    rejection.missingFields.joinToString(", "),
                )
            "DOCUMENT_AI_UNREADABLE_DOCUMENT" ->
                context.getString(R.string.document_ai_retry_unreadable)
            "DOCUMENT_AI_UNSUPPORTED_FILE" ->
                context.getString(R.string.document_ai_retry_unsupported_file)
            else ->
                context.getString(R.string.document_ai_retry_generic)
        }
        // A count of zero or below returns the reason alone; 1 selects the singular resource and 2
        // or more the plural one, each formatted with the count.
        if (rejection.retriesLeft <= 0) return primary
        val attemptSuffix = if (rejection.retriesLeft == 1) {
            context.getString(R.string.document_ai_retry_attempt_left, rejection.retriesLeft)
        } else {
            context.getString(R.string.document_ai_retry_attempts_left, rejection.retriesLeft)
        }
        return "$primary $attemptSuffix"
    }

    /** Update session step data from the gson-parsed [NextStepResponse]. */
    private fun updateSessionFromResponse(response: NextStepResponse) {
        // With no stored session data the response is dropped, yet the caller still invokes
        // onComplete afterwards.
        val current = DiditSdk.sessionStepData ?: return
        val updated = response.applyTo(current)
        DiditSdk.updateSessionStepData(updated)
    }

    /** Convert MIME type to file extension. */
    private fun fileExtension(mimeType: String): String = when (mimeType) {
        "image/png" -> "png"
        "image/webp" -> "webp"
        "image/tiff" -> "tiff"
        "application/pdf" -> "pdf"
        else -> "jpg"
    }

    /**
     * Used after HTTP failures, exceptions and rejections without details; onComplete fires only
     * when the backend reports another step, otherwise the generic upload error is shown.
     */
    private suspend fun recoverAfterAmbiguousFailure() {
        // Clear any explicit rejection so the UI doesn't claim a definitive business failure
        // while we're still recovering the real step state from the backend.
        _rejectionMessage.value = null

        // This call is awaited, so uploadDocument does not return until it does.
        val refreshed = StepRecovery.refreshCurrentStepUntilSuccess("document_ai_upload")
        val nextCurrentStep = refreshed.currentStep
        if (nextCurrentStep != SessionCurrentStep.DOCUMENT_AI) {
            onComplete?.invoke(nextCurrentStep)
        } else {
            _rejectionMessage.value = context.getString(R.string.document_ai_upload_error)
        }
    }
}
