/*
 * Uploads a proof-of-address document to the backend's POA OCR endpoint and reports the outcome
 * through state flows. uploadDocument stores its arguments and calls performUpload, which runs on
 * the IO dispatcher, emits a poa_uploaded event, posts a multipart request with device fingerprint
 * data and maps the reply to Success, Error, Advanced or a password prompt. Server errors, invalid
 * or empty success bodies and thrown exceptions go through step recovery, which re-reads the
 * session's current step before choosing between Error and Advanced. A PDF password failure sets
 * needsPassword, and retryWithPassword then resends the stored bytes, so it only has an effect
 * after uploadDocument has run.
 */
package me.didit.sdk.features.poa

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.ErrorMapping
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.SessionCurrentStep
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Each instance keeps its own status, two password flags and last upload parameters; reset clears
 * all four together.
 */
class PoaUploadManager(private val context: Context) {

    /**
     * Moves from Idle to Uploading to Processing, then ends in Success, Error or Advanced, or
     * returns to Idle when a PDF password is needed.
     */
    private val _uploadStatus = MutableStateFlow<UploadStatusState>(UploadStatusState.Idle)
    internal val uploadStatus: StateFlow<UploadStatusState> = _uploadStatus.asStateFlow()

    // Password state for encrypted PDFs
    private val _needsPassword = MutableStateFlow(false)
    /**
     * Set true only in handleErrorResponse's password branch; cleared by reset, resetPasswordState
     * and retryWithPassword.
     */
    val needsPassword: StateFlow<Boolean> = _needsPassword.asStateFlow()

    /**
     * True only when a password error came back for a request that already carried a password, so
     * the UI can tell a wrong password from a missing one.
     */
    private val _isIncorrectPassword = MutableStateFlow(false)
    val isIncorrectPassword: StateFlow<Boolean> = _isIncorrectPassword.asStateFlow()

    // Store last upload params for password retry
    data class UploadParams(
        val data: ByteArray,
        val mimeType: String,
        val password: String?
    )
    /**
     * Holds the document bytes so retryWithPassword can resend them; its stored password is not
     * reused, because the retry supplies a new one.
     */
    private var lastUploadParams: UploadParams? = null

    /**
     * Document type and country chosen by the user, used to look up the
     * configured maximum document age for the expiry error message.
     */
    var selectedDocumentType: POADocumentType? = null
    var selectedCountryCode: String? = null

    /**
     * Returns null unless both the document type and the country code have been set, as well as
     * when there is no session step data.
     */
    private fun getConfiguredAgeMonths(): Int? {
        val code = selectedCountryCode ?: return null
        val type = selectedDocumentType ?: return null
        // Reads the POA policy from the in-memory session step data.
        // Returns null when no session data is available — caller falls
        // back to the generic translation.
        return DiditSdk.sessionStepData?.poaDocumentsAllowed?.ageMonths(type, code)
    }

    /// Substrings (lowercased) found in the backend error message that indicate a
    /// password is required — either because no `document_password` was sent, or
    /// because the one we sent didn't decrypt the PDF.
    private val passwordErrorPatterns = listOf(
        "encrypted",                  // encrypted PDF
        "password",                   // generic wrong-password / password-required message
        "pdf_password_required",      // backend error code for missing password
        "decrypted",                  // PDF could not be decrypted
    )

    /**
     * Separate client with two-minute read and write timeouts so large document uploads are not
     * cut off; the connect timeout stays at 30 seconds.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /**
     * Only reached for non-2xx codes below 500; 5xx responses go to recoverAfterAmbiguousFailure
     * instead.
     */
    private fun handleErrorResponse(code: Int, responseBody: String?, mimeType: String, password: String?) {
        if (SdkLogger.isEnabled()) {
            Log.e("DiditSDK", "[PoaUploadManager] Upload failed with status: $code")
        }

        // This default survives when the body is null, is not a JSON object, or has none of the
        // message fields.
        var backendMessage: String = context.getString(R.string.upload_error_unknown)
        var backendMaxAgeMonths: Int? = null

        if (responseBody != null) {
            try {
                val json = JsonParser.parseString(responseBody).asJsonObject
                // Fields are tried in order detail, message, error. If a field is not a primitive,
                // asString throws, the outer catch keeps the default message, and the password
                // check is skipped.
                backendMessage = json.get("detail")?.asString
                    ?: json.get("message")?.asString
                    ?: json.get("error")?.asString
                    ?: context.getString(R.string.upload_error_unknown)
                // A separate try, so a non-numeric max_age_months leaves the month count null
                // without stopping the password check.
                try {
                    backendMaxAgeMonths = json.get("max_age_months")?.asInt
                } catch (_: Exception) { }

                // Check if error is password-related
                val isPasswordError = mimeType == "application/pdf" &&
                    isPdfPasswordError(backendMessage)

                // Returns before the Error status and the attempt_failed event, so a password
                // prompt is not reported as a failed attempt.
                if (isPasswordError) {
                    if (SdkLogger.isEnabled()) {
                        Log.i("DiditSDK", "[PoaUploadManager] Detected PDF password error")
                    }
                    // Example: a first upload without a password gives false (password required);
                    // a retry whose password is rejected gives true.
                    _isIncorrectPassword.value = password != null
                    _uploadStatus.value = UploadStatusState.Idle
                    _needsPassword.value = true
                    return
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled()) {
                    Log.w("DiditSDK", "[PoaUploadManager] Failed to parse error response: ${e.message}")
                }
            }
        }

        // POA_DOCUMENT_EXPIRED carries a month count: use the backend's
        // `max_age_months`, then the configured policy, then the generic translation.
        val errorMessage: String = when {
            // Example: {"detail":"POA_DOCUMENT_EXPIRED","max_age_months":3} formats the message
            // with 3; without that field the selected type and country policy is used; if neither
            // exists, the mapped generic text is shown.
            backendMessage == "POA_DOCUMENT_EXPIRED" -> {
                val months = backendMaxAgeMonths ?: getConfiguredAgeMonths()
                if (months != null) {
                    context.getString(
                        R.string.error_poa_document_expired_with_months,
                        months
                    )
                } else {
                    ErrorMapping.getErrorMessage(context, backendMessage)
                }
            }
            // 400 and any other remaining code both use the mapped backend message; only 401 and
            // 403 replace it with the unauthorized string.
            code == 400 -> ErrorMapping.getErrorMessage(context, backendMessage)
            code == 401 || code == 403 -> context.getString(R.string.upload_error_unauthorized)
            else -> ErrorMapping.getErrorMessage(context, backendMessage)
        }
        _uploadStatus.value = UploadStatusState.Error(errorMessage)

        // Emit attempt_failed for POA failure.
        EventService.attemptFailed(
            SessionEventStep.DOCUMENT_POA_UPLOAD,
            SessionEventComponent.POA_UPLOAD_INPUT,
            backendMessage,
        )
    }

    /**
     * Case-insensitive substring test. For example, "Document is Encrypted" matches "encrypted".
     * Any message containing "password" also matches.
     */
    private fun isPdfPasswordError(error: String): Boolean {
        val lowercased = error.lowercase()
        return passwordErrorPatterns.any { lowercased.contains(it.lowercase()) }
    }

    private suspend fun performUpload(data: ByteArray, mimeType: String, password: String?) {
        withContext(Dispatchers.IO) {
            // Set before the token check, so a missing token goes from Uploading straight to
            // Error.
            _uploadStatus.value = UploadStatusState.Uploading

            // Without a token the upload stops with an Error status only: there is no recovery and
            // no attempt_failed event.
            val sessionToken = ApiClient.sessionToken ?: run {
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[PoaUploadManager] No session token available")
                }
                _uploadStatus.value = UploadStatusState.Error(
                    context.getString(R.string.upload_error_no_session)
                )
                return@withContext
            }

            try {
                _uploadStatus.value = UploadStatusState.Processing

                // Compute SHA-256 hash of the document
                val hash = EventService.sha256Hash(data)

                // Emit poa_uploaded event; image data is only sent for non-PDF files
                val imageData = if (mimeType != "application/pdf") data else null
                // Sent before the HTTP request, so the event is emitted even when the upload
                // itself later fails.
                EventService.poaUploaded(
                    imageData,
                    hash,
                    mimeType,
                )

                // An unlisted MIME type gets the .jpg name, but the part's media type still uses
                // the given mimeType.
                val filename = when (mimeType) {
                    "image/jpeg" -> "document.jpg"
                    "image/png" -> "document.png"
                    "application/pdf" -> "document.pdf"
                    "image/tiff" -> "document.tiff"
                    "image/webp" -> "document.webp"
                    else -> "document.jpg"
                }

                val requestBodyBuilder = okhttp3.MultipartBody.Builder()
                    .setType(okhttp3.MultipartBody.FORM)
                    .addFormDataPart("document_mimetype", mimeType)
                    .addFormDataPart("locale", DiditSdk.languageCode)

                // Add password if provided (for encrypted PDFs)
                if (password != null) {
                    // Only added when a password is supplied; a null password leaves the field out
                    // of the request.
                    requestBodyBuilder.addFormDataPart("document_password", password)
                }

                val requestBody = requestBodyBuilder
                    .addFormDataPart("document", filename, data.toRequestBody(mimeType.toMediaType()))
                    .apply { DeviceFingerprintTransport.addMultipartPayload(this, context) }
                    .build()

                val requestUrl = ApiConfig.url("/v2/poa/ocr/")
                // addHeaders receives the builder before build() so the fingerprint headers are
                // part of the final request.
                val request = DeviceFingerprintTransport.addHeaders(Request.Builder()
                    .url(requestUrl)
                    .post(requestBody)
                    .addHeader("Session-Token", sessionToken), context)
                    .build()

                if (SdkLogger.isEnabled()) {
                    Log.d("DiditSDK", "[PoaUploadManager] Uploading POA document to $requestUrl")
                }
                // This is a blocking call, which is why the method runs inside
                // withContext(Dispatchers.IO); the body can be read only once, so it is kept in
                // responseBody.
                val response = okHttpClient.newCall(request).execute()
                val responseBody = response.body?.string()

                if (response.isSuccessful) {
                    if (responseBody != null) {
                        val nextStepResponse = gson.fromJson(responseBody, NextStepResponse::class.java)
                        // A 2xx reply with valid false does not count as success and goes through
                        // recovery.
                        if (nextStepResponse.valid) {
                            // Session data is updated before Success is emitted, so collectors
                            // that react to Success see the new step data.
                            updateSessionFromResponse(nextStepResponse)
                            val nextStep = nextStepResponse.nextStepEnum
                            if (SdkLogger.isEnabled()) {
                                Log.i("DiditSDK", "[PoaUploadManager] Upload successful, next step: $nextStep")
                            }
                            _uploadStatus.value = UploadStatusState.Success(nextStepResponse)
                        } else {
                            if (SdkLogger.isEnabled()) {
                                Log.e("DiditSDK", "[PoaUploadManager] Response invalid")
                            }
                            recoverAfterAmbiguousFailure(
                                "poa_upload_invalid_response",
                                context.getString(R.string.upload_error_validation_failed)
                            )
                        }
                    } else {
                        if (SdkLogger.isEnabled()) {
                            Log.e("DiditSDK", "[PoaUploadManager] Empty response body")
                        }
                        recoverAfterAmbiguousFailure(
                            "poa_upload_empty_response",
                            context.getString(R.string.upload_error_invalid_response)
                        )
                    }
                } else {
                    // For 5xx, the raw body (or "HTTP <code>") becomes the Error message if the
                    // step is unchanged, and no attempt_failed event is sent.
                    if (response.code >= 500) {
                        recoverAfterAmbiguousFailure(
                            "poa_upload_http_${response.code}",
                            responseBody ?: "HTTP ${response.code}"
                        )
                        return@withContext
                    }
                    handleErrorResponse(response.code, responseBody, mimeType, password)
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[PoaUploadManager] Upload failed: ${e.message}")
                }
                // Also catches JSON parse failures of a 2xx body and network errors. Recovery runs
                // first, then the failure event is sent with the exception message.
                recoverAfterAmbiguousFailure(
                    "poa_upload_exception",
                    context.getString(R.string.upload_error_unknown)
                )
                // Emit attempt_failed for POA failure
                EventService.attemptFailed(
                    SessionEventStep.DOCUMENT_POA_UPLOAD,
                    SessionEventComponent.POA_UPLOAD_INPUT,
                    e.message ?: "Unknown error",
                )
            }
        }
    }

    /**
     * Called when the outcome is unclear; it asks StepRecovery for the session's current step so
     * an upload the server may have accepted is not shown as a plain failure.
     */
    private suspend fun recoverAfterAmbiguousFailure(code: String, message: String) {
        val recovery = StepRecovery.refreshCurrentStepUntilSuccess(code)
        val recoveredStep = recovery.currentStep
        // Example: if the session is still on PROOF_OF_ADDRESS, the message is shown as an Error;
        // if it moved on, for example to the next step, the UI gets Advanced with that step.
        _uploadStatus.value = if (recoveredStep == SessionCurrentStep.PROOF_OF_ADDRESS) {
            UploadStatusState.Error(message)
        } else {
            UploadStatusState.Advanced(recoveredStep)
        }
    }

    /**
     * Does nothing when no session step data is loaded; otherwise it merges the response into it
     * with applyTo.
     */
    private fun updateSessionFromResponse(response: NextStepResponse) {
        val currentData = DiditSdk.sessionStepData ?: return
        DiditSdk.updateSessionStepData(response.applyTo(currentData))
    }

    /**
     * Upload a POA document with optional password for encrypted PDFs.
     *
     * @param data The document file data
     * @param mimeType MIME type (image/jpeg, image/png, application/pdf, image/tiff, image/webp)
     * @param password Optional password for encrypted PDFs
     */
    suspend fun uploadDocument(data: ByteArray, mimeType: String, password: String? = null) {
        // Stored before the upload starts, so a later password retry has the bytes even if this
        // attempt fails.
        lastUploadParams = UploadParams(data, mimeType, password)
        performUpload(data, mimeType, password)
    }

    fun reset() {
        _uploadStatus.value = UploadStatusState.Idle
        lastUploadParams = null
        _needsPassword.value = false
        _isIncorrectPassword.value = false
    }

    /**
     * Clears only the prompt flag; isIncorrectPassword and the stored upload are kept so a retry
     * can still run.
     */
    fun resetPasswordState() {
        _needsPassword.value = false
    }

    suspend fun retryWithPassword(password: String) {
        val params = lastUploadParams
        // With no earlier upload there is nothing to resend, so the status goes back to Idle.
        if (params == null) {
            _uploadStatus.value = UploadStatusState.Idle
            return
        }
        _needsPassword.value = false
        _isIncorrectPassword.value = false
        // Uses the new password and ignores the one stored in params; lastUploadParams is not
        // updated.
        performUpload(params.data, params.mimeType, password)
    }
}
