/*
 * Uploads a captured document image or PDF to the OCR endpoint as a multipart form and publishes
 * the outcome through StateFlows for observers. Both uploadDocument overloads store their
 * arguments in lastUploadParams and delegate to performUpload, which retry and retryWithPassword
 * reuse with those stored values. performUpload moves the status through Uploading and Processing
 * to an end state. A valid response yields Success or NeedBack, and other error codes below 500
 * yield typed errors. 5xx codes, invalid or empty bodies and exceptions defer to
 * recoverAfterAmbiguousFailure, which re-reads the session step. PDF password failures are
 * signalled through needsPassword and isIncorrectPassword, not through an error state.
 */
package me.didit.sdk.features.document.upload

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.R
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.nfc.NfcStepRegistry
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.ErrorMapping
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Document upload manager
 *
 * Handles uploading captured images to the OCR API
 */
internal class DocumentUploadManager(
    private val context: Context
) {
    /**
     * Starts at Idle. isShowingStatusSheet treats every other state, Success included, as a
     * visible sheet, so callers must set it back to Idle to hide the sheet.
     */
    private val _uploadStatus = MutableStateFlow<UploadStatusState>(UploadStatusState.Idle)
    val uploadStatus: StateFlow<UploadStatusState> = _uploadStatus.asStateFlow()

    /**
     * Connects within 30 seconds, but reads and writes may take 120 seconds each, four times the
     * connect limit, because one request can carry an image, a front camera image and several
     * video segments.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(120L, TimeUnit.SECONDS)
        .writeTimeout(120L, TimeUnit.SECONDS)
        .build()

    /**
     * Used only to map a successful body onto NextStepResponse. Error bodies are read with
     * JsonParser so that single fields can be pulled out.
     */
    private val gson = Gson()

    /**
     * Error patterns that indicate a PDF password is needed or incorrect
     */
    private val passwordErrorPatterns: List<String> = listOf(
        "encrypted",
        "password",
        "pdf_password_required",
        "decrypted"
    )

    /**
     * Error patterns that indicate document not allowed for application
     */
    private val documentNotAllowedPatterns: List<String> = listOf(
        "DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION",
        "POA_DOCUMENT_NOT_SUPPORTED",
        "POA_DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION"
    )

    /**
     * Whether the PDF password is missing
     */
    private val _needsPassword = MutableStateFlow(false)
    /**
     * Set to true only when a PDF upload fails with a password-pattern message. reset,
     * resetPasswordState and retryWithPassword set it back to false.
     */
    val needsPassword: StateFlow<Boolean> = _needsPassword.asStateFlow()

    /**
     * Whether the provided PDF password is incorrect
     */
    private val _isIncorrectPassword = MutableStateFlow(false)
    /**
     * Records whether the rejected upload carried a password. For example, a first PDF upload with
     * no password gives false while needsPassword becomes true; a later retryWithPassword("abc")
     * that is still rejected gives true.
     */
    val isIncorrectPassword: StateFlow<Boolean> = _isIncorrectPassword.asStateFlow()

    // Store last upload params for retry
    data class UploadParams(
        val data: ByteArray,
        val mimeType: String,
        val documentType: DocumentType,
        val countryCode: String,
        val captureMethod: ImageCaptureMethod,
        val isBack: Boolean,
        val password: String?,
        val frontImageData: ByteArray?,
        val videoSegments: List<ByteArray>? = null
    )
    /**
     * Written by each uploadDocument call before the request goes out, so it holds the latest
     * attempt whether or not that attempt failed. retryWithPassword does not write its password
     * here, so a later retry() sends the stored password, which is null for the Bitmap overload.
     */
    private var lastUploadParams: UploadParams? = null

    /**
     * Upload raw document data (image or PDF)
     */
    suspend fun uploadDocument(
        data: ByteArray,
        mimeType: String,
        documentType: DocumentType,
        countryCode: String,
        captureMethod: ImageCaptureMethod,
        isBack: Boolean = false,
        password: String? = null
    ) {
        // Store for retry
        lastUploadParams = UploadParams(data, mimeType, documentType, countryCode, captureMethod, isBack, password, null)

        // The raw bytes are sent unchanged with the caller's MIME type. This path never sends a
        // front camera image or video segments.
        performUpload(data, mimeType, documentType, countryCode, captureMethod, isBack, password, null)
    }

    /**
     * Upload document image
     * @param videoSegments Optional list of video segments to upload alongside the image.
     */
    suspend fun uploadDocument(
        bitmap: Bitmap,
        documentType: DocumentType,
        countryCode: String,
        captureMethod: ImageCaptureMethod,
        isBack: Boolean = false,
        frontCameraBitmap: Bitmap? = null,
        videoSegments: List<ByteArray>? = null
    ) {
        // A null result means the bitmap could not be encoded. The method then reports an error
        // and returns before lastUploadParams is touched, so any earlier parameters stay in place.
        val imageData = ImageProcessor.prepareForUpload(bitmap, documentType)
        if (imageData == null) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[DocumentUploadManager] Failed to prepare image for upload")
            }
            _uploadStatus.value = UploadStatusState.Error(
                context.getString(R.string.upload_error_processing_image)
            )
            return
        }

        // Prepare front camera image if provided
        val frontImageData = frontCameraBitmap?.let {
            // The front camera shot is compressed on its own and is later attached as a separate
            // JPEG part.
            ImageProcessor.compressForFileUpload(it)
        }

        // The segments are forwarded as given, with no re-encoding.
        val preparedVideoSegments = videoSegments

        // Store for retry
        lastUploadParams = UploadParams(imageData, "image/jpeg", documentType, countryCode, captureMethod, isBack, password = null, frontImageData = frontImageData, videoSegments = preparedVideoSegments)

        // A bitmap is always sent as image/jpeg with no PDF password.
        performUpload(imageData, "image/jpeg", documentType, countryCode, captureMethod, isBack, password = null, frontImageData = frontImageData, videoSegments = preparedVideoSegments)
    }

    /**
     * Runs on the IO dispatcher because OkHttp's execute() blocks the calling thread until the
     * response arrives.
     */
    private suspend fun performUpload(
        data: ByteArray,
        mimeType: String,
        documentType: DocumentType,
        countryCode: String,
        captureMethod: ImageCaptureMethod,
        isBack: Boolean,
        password: String?,
        frontImageData: ByteArray?,
        videoSegments: List<ByteArray>? = null
    ) = withContext(Dispatchers.IO) {
        _uploadStatus.value = UploadStatusState.Uploading

        // If there is no session token, the method ends with an error state. It does not refresh
        // the step or report a failed attempt event.
        val sessionToken = ApiClient.getSessionToken()
        if (sessionToken == null) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[DocumentUploadManager] No session token available")
            }
            _uploadStatus.value = UploadStatusState.Error(
                context.getString(R.string.upload_error_no_session)
            )
            return@withContext
        }

        try {
            // The filename part follows the MIME type. For example, application/pdf becomes
            // document.pdf, and any type not in the list, such as image/heic, falls back to
            // image.jpg.
            _uploadStatus.value = UploadStatusState.Processing

            // Build multipart request
            val filename = when (mimeType) {
                "image/png" -> "image.png"
                "application/pdf" -> "document.pdf"
                "image/webp" -> "image.webp"
                "image/tiff" -> "image.tiff"
                else -> "image.jpg"
            }

            // The text fields come first. is_photo_auto_captured is always "false" here, even when
            // captureMethod is a camera scan, and the NFC flag and locale are read at request
            // time.
            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("document_type", documentType.code)
                .addFormDataPart("country", countryCode)
                .addFormDataPart("capture_method", captureMethod.value)
                .addFormDataPart("is_photo_auto_captured", "false")
                .addFormDataPart("image_mimetype", mimeType)
                .addFormDataPart("has_device_nfc_support", NfcStepRegistry.hasDeviceNfcSupport(context).toString())
                .addFormDataPart("locale", DiditSdk.languageCode)

            // The password field is sent only when one is supplied, so a first PDF attempt goes
            // out without it.
            if (password != null) {
                multipartBuilder.addFormDataPart("image_password", password)
            }

            // Add main image
            multipartBuilder.addFormDataPart(
                "image",
                filename,
                data.toRequestBody(mimeType.toMediaType())
            )

            // Add front camera image if provided
            if (frontImageData != null) {
                // Attached only for the Bitmap overload when a front camera bitmap compressed
                // successfully.
                multipartBuilder.addFormDataPart(
                    "image_front_camera",
                    "front_image.jpg",
                    frontImageData.toRequestBody("image/jpeg".toMediaType())
                )
            }

            // Add video segments if provided
            videoSegments?.forEachIndexed { index, segmentData ->
                multipartBuilder.addFormDataPart(
                    "video_$index",
                    "${index}_document.mp4",
                    segmentData.toRequestBody("video/mp4".toMediaType())
                )
            }

            // Add device fingerprint payload.
            DeviceFingerprintTransport.addMultipartPayload(multipartBuilder, context)

            // The parts are in this order: text fields, optional password, image, optional front
            // image, then one part per video segment and the fingerprint payload. Two segments,
            // for example, add video_0 named 0_document.mp4 and video_1 named 1_document.mp4.
            val requestBody = multipartBuilder.build()

            // DeviceFingerprintTransport adds its headers to a builder that already carries
            // Session-Token, and only then is the request built.
            val request = DeviceFingerprintTransport.addHeaders(
                Request.Builder()
                    .url(ApiConfig.url("/v1/kyc/ocr/"))
                    .post(requestBody)
                    .addHeader("Session-Token", sessionToken),
                context
            ).build()

            if (SdkLogger.isEnabled()) {
                Log.d("DiditSDK", "[DocumentUploadManager] Uploading document to ${ApiConfig.url("/v1/kyc/ocr/")}")
            }

            // Network failures throw here and fall into the catch block. string() reads the whole
            // body into memory, and that single string serves both the success and error branches.
            val response = okHttpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            if (response.isSuccessful && responseBody != null) {
                // Malformed JSON throws at this point and goes through the exception path, which
                // means a step refresh rather than a parse error message.
                val nextStepResponse = gson.fromJson(responseBody, NextStepResponse::class.java)

                if (nextStepResponse.valid) {
                    // Update session step data from OCR response
                    updateSessionFromResponse(nextStepResponse)

                    // OCR_BACK with a front upload means the back side is still needed. OCR_BACK
                    // after a back upload means the server is still waiting for the back, so it
                    // becomes a retryable wrong-side error. Any other step counts as success.
                    val nextStep = nextStepResponse.nextStepEnum
                    if (SdkLogger.isEnabled()) {
                        Log.i("DiditSDK", "[DocumentUploadManager] Upload successful, next step: $nextStep")
                    }

                    // Handle "need back of document" case
                    if (nextStep == SessionCurrentStep.OCR_BACK && !isBack) {
                        // This signals we need to capture the back
                        _uploadStatus.value = UploadStatusState.NeedBack
                    } else if (nextStep == SessionCurrentStep.OCR_BACK && isBack) {
                        // Wrong side detected
                        _uploadStatus.value = UploadStatusState.Error(
                            context.getString(R.string.upload_wrong_side_detected),
                            isRetryable = true
                        )
                    } else {
                        _uploadStatus.value = UploadStatusState.Success(nextStepResponse)
                    }
                } else {
                    if (SdkLogger.isEnabled()) {
                        Log.e("DiditSDK", "[DocumentUploadManager] Response invalid")
                    }
                    // A 2xx response with valid=false is treated as ambiguous, so the server's
                    // current step decides the final status.
                    val message = context.getString(R.string.upload_error_validation_failed)
                    recoverAfterAmbiguousFailure("document_upload_invalid_response", isBack, message)
                }
            } else if (!response.isSuccessful && response.code >= 500) {
                // For 5xx codes the raw body, or a text such as "HTTP 503" when there is no body,
                // becomes the fallback message. It is shown only if the step has not moved on.
                recoverAfterAmbiguousFailure(
                    "document_upload_http_${response.code}",
                    isBack,
                    responseBody ?: "HTTP ${response.code}"
                )
            } else if (!response.isSuccessful) {
                // Parse error response
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[DocumentUploadManager] Upload failed with status: ${response.code}")
                }
                // Try to extract detail message for user-friendly error
                var detailMessage = context.getString(R.string.upload_error_unknown)
                // The two flags are independent. The when block below checks the password case
                // first, so a message matching both patterns is handled as a password prompt.
                var isPasswordError = false

                var isDocumentNotAllowed = false
                if (responseBody != null) {
                    try {
                        // The message is taken from detail, then message, then error. A body that
                        // is not a JSON object, or a field that is not a primitive, throws here;
                        // the catch keeps the default unknown-error message and leaves both flags
                        // false.
                        val errorJson = JsonParser.parseString(responseBody).asJsonObject
                        detailMessage = errorJson.get("detail")?.asString 
                            ?: errorJson.get("message")?.asString 
                            ?: errorJson.get("error")?.asString 
                            ?: detailMessage

                        // Check if this is a PDF password error
                        if (mimeType == "application/pdf" && isPdfPasswordError(detailMessage)) {
                            if (SdkLogger.isEnabled()) {
                                Log.i("DiditSDK", "[DocumentUploadManager] Detected PDF password error")
                            }
                            isPasswordError = true
                            // This decides what the password dialog shows. It is true only if this
                            // attempt already sent a password.
                            _isIncorrectPassword.value = password != null
                        }
                        // Unlike the password check, this one runs for every MIME type, images
                        // included.
                        if (isDocumentNotAllowedError(detailMessage)) {
                            if (SdkLogger.isEnabled()) {
                                Log.i("DiditSDK", "[DocumentUploadManager] Detected document not allowed error")
                            }
                            isDocumentNotAllowed = true
                        }
                    } catch (e: Exception) {
                        if (SdkLogger.isEnabled()) {
                            Log.e("DiditSDK", "[DocumentUploadManager] Failed to parse error response: ${e.message}")
                        }
                    }
                }

                // Report the failed attempt
                val errorStep = if (isBack) {
                    // Failed attempt events are keyed by document side and by whether the capture
                    // came from the camera or from a file input.
                    SessionEventStep.DOCUMENT_UPLOAD_BACK
                } else {
                    SessionEventStep.DOCUMENT_UPLOAD_FRONT
                }
                val errorComponent = if (captureMethod == ImageCaptureMethod.CAMERA_SCAN) {
                    SessionEventComponent.DOCUMENT_CAMERA
                } else {
                    SessionEventComponent.DOCUMENT_UPLOAD_INPUT
                }

                when {
                    // The password case alone sends no attempt-failed event. The status goes back
                    // to Idle so the sheet closes while the password dialog is driven by
                    // needsPassword.
                    isPasswordError -> {
                        // Set upload status to Idle
                        _uploadStatus.value = UploadStatusState.Idle
                        // Signal that we need a password (for PDF files)
                        _needsPassword.value = true
                    }
                    isDocumentNotAllowed -> {
                        // The country code is converted for display, and each step falls back to
                        // its input. For example, a three-letter code the utility maps becomes a
                        // two-letter code and then a country name; an unmapped code is shown as
                        // given.
                        val countryAlpha2 = CountryUtils.alpha3ToAlpha2(countryCode) ?: countryCode
                        val countryName = CountryUtils.getCountryName(countryAlpha2) ?: countryAlpha2
                        val dynamicMessage = context.getString(
                            R.string.error_document_not_supported,
                            documentType.displayName,
                            countryName
                        )
                        _uploadStatus.value = UploadStatusState.DocumentNotAllowedError(
                            message = dynamicMessage,
                            documentType = documentType.displayName,
                            countryCode = countryAlpha2
                        )
                        EventService.attemptFailed(errorStep, errorComponent, detailMessage)
                    }
                    // The 400 branch and the final else produce the same status and event. They
                    // are listed separately, with 401 and 403 in between, which get a fixed
                    // message.
                    response.code == 400 -> {
                        _uploadStatus.value = UploadStatusState.Error(
                            message = ErrorMapping.getErrorMessage(context, detailMessage)
                        )
                        EventService.attemptFailed(errorStep, errorComponent, detailMessage)
                    }
                    // For 401 and 403 the server's detail text is not shown to the user; it goes
                    // only into the attempt event.
                    response.code == 401 || response.code == 403 -> {
                        _uploadStatus.value = UploadStatusState.Error(
                            context.getString(R.string.upload_error_unauthorized)
                        )
                        EventService.attemptFailed(errorStep, errorComponent, detailMessage)
                    }
                    else -> {
                        _uploadStatus.value = UploadStatusState.Error(
                            message = ErrorMapping.getErrorMessage(context, detailMessage)
                        )
                        EventService.attemptFailed(errorStep, errorComponent, detailMessage)
                    }
                }
            } else {
                // Reached only when the response succeeded but had no body, because every
                // non-success code is handled above.
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[DocumentUploadManager] Empty response body")
                }
                recoverAfterAmbiguousFailure(
                    "document_upload_empty_response",
                    isBack,
                    context.getString(R.string.upload_error_invalid_response)
                )
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[DocumentUploadManager] Upload failed: ${e.message}")
            }
            // Any exception thrown in the try block lands here, including one raised from a
            // recovery call made inside it. Recovery runs first, then the failed attempt is
            // reported with the exception message.
            recoverAfterAmbiguousFailure(
                "document_upload_exception",
                isBack,
                context.getString(R.string.upload_error_unknown)
            )

            // Report exception error event
            val errorStep = if (isBack) {
                SessionEventStep.DOCUMENT_UPLOAD_BACK
            } else {
                SessionEventStep.DOCUMENT_UPLOAD_FRONT
            }
            val errorComponent = if (captureMethod == ImageCaptureMethod.CAMERA_SCAN) {
                SessionEventComponent.DOCUMENT_CAMERA
            } else {
                SessionEventComponent.DOCUMENT_UPLOAD_INPUT
            }
            EventService.attemptFailed(errorStep, errorComponent, e.message ?: "Unknown error")
        }
    }

    /**
     * Decides the status after an outcome that does not show whether the upload took effect, by
     * reading the session's current step again. If the step is still the expected one, the
     * fallback error is shown. If a front upload failed but the step is now OCR_BACK, the status
     * becomes NeedBack. Any other step is reported as Advanced. For example, a front upload that
     * returns 502 while the refreshed step is OCR_BACK ends in NeedBack.
     */
    private suspend fun recoverAfterAmbiguousFailure(
        reason: String,
        isBack: Boolean,
        fallbackMessage: String
    ) {
        val refreshResult = StepRecovery.refreshCurrentStepUntilSuccess(reason)
        val currentStep = refreshResult.currentStep
        val expectedStep = if (isBack) {
            SessionCurrentStep.OCR_BACK
        } else {
            SessionCurrentStep.OCR
        }

        _uploadStatus.value = when {
            currentStep == expectedStep -> UploadStatusState.Error(fallbackMessage)
            !isBack && currentStep == SessionCurrentStep.OCR_BACK -> UploadStatusState.NeedBack
            else -> UploadStatusState.Advanced(currentStep)
        }
    }

    /**
     * Check if the error message indicates a PDF password issue
     */
    private fun isPdfPasswordError(message: String): Boolean {
        // The match ignores case and looks for substrings. For example, "File is Encrypted"
        // matches "encrypted", and any message containing "password" counts.
        return passwordErrorPatterns.any { pattern ->
            message.lowercase().contains(pattern.lowercase())
        }
    }

    /**
     * Check if the error message indicates document not allowed for application
     */
    private fun isDocumentNotAllowedError(message: String): Boolean {
        // Both sides are upper-cased, so "poa_document_not_supported" in a detail string matches
        // as well. The shorter POA pattern also covers the longer one.
        return documentNotAllowedPatterns.any { pattern ->
            message.uppercase().contains(pattern.uppercase())
        }
    }

    /**
     * Apply the upload response to the stored session step data, if any
     */
    private fun updateSessionFromResponse(nextStepResponse: NextStepResponse) {
        // If no session step data is stored yet, the response is not applied anywhere.
        val stepData = DiditSdk.sessionStepData ?: return
        DiditSdk.updateSessionStepData(nextStepResponse.applyTo(stepData))
    }

    /** Whether the status sheet is currently showing */
    fun isShowingStatusSheet(): Boolean {
        // Compared against the Idle object, so Uploading, Processing, Success and every error
        // state count as showing.
        return _uploadStatus.value != UploadStatusState.Idle
    }

    /** Reset to idle state */
    fun reset() {
        // Clears the retry parameters too, so a retry() after this only sets Idle.
        _uploadStatus.value = UploadStatusState.Idle
        lastUploadParams = null
        _needsPassword.value = false
        _isIncorrectPassword.value = false
    }

    /**
     * Reset password state without clearing upload params; isIncorrectPassword stays for the dialog to read
     */
    fun resetPasswordState() {
        // Only needsPassword is cleared, which closes the prompt while the stored upload and the
        // incorrect-password flag stay for the next attempt.
        _needsPassword.value = false
    }

    /** Retry last failed upload */
    suspend fun retry() {
        // Repeats the stored attempt with its stored password. After retryWithPassword that
        // password is still the original one, not the one most recently typed.
        lastUploadParams?.let { params ->
            performUpload(
                params.data,
                params.mimeType,
                params.documentType,
                params.countryCode,
                params.captureMethod,
                params.isBack,
                params.password,
                params.frontImageData,
                params.videoSegments
            )
        } ?: run {
            // No upload params to retry - reset to idle
            _uploadStatus.value = UploadStatusState.Idle
        }
    }

    /** Retry with PDF password */
    suspend fun retryWithPassword(password: String) {
        // Both password flags are cleared before the new request, so the dialog state shows only
        // this attempt's outcome. The new password is sent but not saved.
        lastUploadParams?.let { params ->
            _needsPassword.value = false
            _isIncorrectPassword.value = false
            performUpload(
                params.data,
                params.mimeType,
                params.documentType,
                params.countryCode,
                params.captureMethod,
                params.isBack,
                password,
                params.frontImageData,
                params.videoSegments
            )
        } ?: run {
            // No upload params to retry - reset to idle
            _uploadStatus.value = UploadStatusState.Idle
        }
    }
}
