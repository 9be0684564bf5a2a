/*
 * Uploads a captured face photo and any recorded video segments as one multipart POST to the face
 * analysis endpoint, and reports progress through a state flow. uploadFace moves the state from
 * Uploading to Processing and then to Success or Error. Its failure paths end in setErrorState or
 * handleErrorResponse, which decide whether the user may retry. The arguments of the latest call
 * are kept so retry can replay them, and reset clears both the state and those arguments. A valid
 * response is merged into the SDK's shared session step data before Success is published.
 */
package me.didit.sdk.features.face

import android.content.Context
import android.graphics.Bitmap
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.TimeUnit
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
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Manages face image upload to backend.
 */
internal class FaceUploadManager(
    private val context: Context
) {
    /**
     * Only this class writes the flow; observers read the read-only view exposed by state.
     */
    private val _state = MutableStateFlow<FaceUploadState>(FaceUploadState.Idle)
    val state: StateFlow<FaceUploadState> = _state.asStateFlow()

    /**
     * The 120-second read and write limits leave room for a body that can carry several whole
     * video files. A call that exceeds them throws and ends in uploadFace's catch block.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(120L, TimeUnit.SECONDS)
        .writeTimeout(120L, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /** Last upload parameters for retry capability */
    private var lastUploadParams: UploadParams? = null

    /** Data class to store upload parameters for retry */
    data class UploadParams(
        val image: Bitmap,
        val videoSegmentPaths: List<String>,
        val isAuto: Boolean
    )

    /**
     * Upload face image to backend.
     *
     * @param bitmap The captured face image
     * @param videoSegmentPaths Optional video segment file paths
     * @param isAuto Whether the photo was auto-captured
     */
    suspend fun uploadFace(
        bitmap: Bitmap,
        videoSegmentPaths: List<String> = emptyList(),
        isAuto: Boolean = false
    ) {
        // Store params for potential retry
        lastUploadParams = UploadParams(bitmap, videoSegmentPaths, isAuto)

        /**
         * Compression, file reads and the blocking execute call all run on the IO dispatcher. Each
         * return@withContext below leaves only after an error state has been set.
         */
        withContext(Dispatchers.IO) {
            try {
                _state.value = FaceUploadState.Uploading

                // Compress image
                val imageData = ImageProcessor.compress(
                    bitmap,
                    300
                )

                // A null result from compression ends the upload before any request is built.
                if (imageData == null) {
                    SdkLogger.e("[FaceUploadManager] Failed to compress face image")
                    setErrorState(context.getString(R.string.face_upload_error))
                    return@withContext
                }

                // The token is read once here, so the header below uses this value even if the
                // session changes during the upload.
                val token = ApiClient.sessionToken
                if (token == null) {
                    SdkLogger.e("[FaceUploadManager] No session token")
                    setErrorState(context.getString(R.string.upload_error_no_session))
                    return@withContext
                }

                // Processing is set before the body is built, so it spans building, sending and
                // parsing the request.
                _state.value = FaceUploadState.Processing

                // Build multipart request
                val builder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("is_photo_auto_captured", isAuto.toString())
                    .addFormDataPart("locale", DiditSdk.languageCode)
                    .addFormDataPart(
                        "image",
                        "passive-liveness.jpg",
                        imageData.toRequestBody("image/jpeg".toMediaType())
                    )

                // Indexes come from the full path list, so missing files leave gaps. If the second
                // of three paths does not exist, the parts are named video_0 and video_2. Each
                // existing file is read whole into memory.
                videoSegmentPaths.forEachIndexed { index, path ->
                    val videoFile = File(path)
                    if (videoFile.exists()) {
                        val videoData = videoFile.readBytes()
                        builder.addFormDataPart(
                            "video_$index",
                            "${index}_face.mp4",
                            videoData.toRequestBody("video/mp4".toMediaType())
                        )
                    }
                }

                // Fingerprint data goes into both the multipart body here and the request headers
                // below.
                DeviceFingerprintTransport.addMultipartPayload(builder, context)

                val body = builder.build()

                val url = ApiConfig.url("/v1/face/analyze/")
                var requestBuilder = Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("Session-Token", token)
                requestBuilder = DeviceFingerprintTransport.addHeaders(requestBuilder, context)

                SdkLogger.d("[FaceUploadManager] Uploading face to $url")

                // execute blocks until the server answers. The body is read to a string before the
                // status check so handleErrorResponse can parse error details from it.
                val response = okHttpClient.newCall(requestBuilder.build()).execute()
                val responseBody = response.body?.string()

                if (!response.isSuccessful) {
                    handleErrorResponse(response.code, responseBody)
                    return@withContext
                }

                if (responseBody == null) {
                    SdkLogger.e("[FaceUploadManager] Empty response body")
                    setErrorState(context.getString(R.string.face_upload_error))
                    return@withContext
                }

                // Malformed JSON throws here and is handled by the catch block.
                val nextStepResponse = gson.fromJson(responseBody, NextStepResponse::class.java)
                if (!nextStepResponse.valid) {
                    SdkLogger.e("[FaceUploadManager] Response invalid")
                    setErrorState(context.getString(R.string.face_upload_error))
                    return@withContext
                }

                // The session is updated before Success is emitted, so observers reacting to
                // Success see the new step data.
                updateSessionFromResponse(nextStepResponse)

                val nextStep = nextStepResponse.getNextStepEnum()
                SdkLogger.i("[FaceUploadManager] Upload successful, next step: $nextStep")
                _state.value = FaceUploadState.Success(nextStepResponse)

            } catch (e: Exception) {
                // This block covers compression, file, network and parsing failures. The failure
                // event is sent only on this path, because HTTP errors send their own event in
                // handleErrorResponse.
                SdkLogger.e("[FaceUploadManager] Upload failed: ${e.message}")
                setErrorState(context.getString(R.string.face_upload_error))

                EventService.attemptFailed(
                    step = SessionEventStep.FACE_PASSIVE_LIVENESS,
                    component = SessionEventComponent.FACE_CAMERA,
                    error = e.message ?: "Unknown error"
                )
            }
        }
    }

    /**
     * Check if currently showing a status sheet (success, error, or processing).
     */
    fun isShowingStatusSheet(): Boolean {
        // Any non-Idle state counts, including Uploading and Processing.
        return _state.value != FaceUploadState.Idle
    }

    /**
     * Reset state to idle.
     */
    fun reset() {
        _state.value = FaceUploadState.Idle
        // With the parameters cleared, a later retry does nothing until uploadFace is called
        // again.
        lastUploadParams = null
    }

    /**
     * Retry the last failed face upload.
     */
    suspend fun retry() {
        // uploadFace stores the same parameters again, so repeated retries keep replaying the
        // first capture.
        val params = lastUploadParams ?: return
        uploadFace(params.image, params.videoSegmentPaths, params.isAuto)
    }

    private suspend fun setErrorState(message: String) {
        // The call suspends until the current step can be fetched, so no error state is visible
        // until then. Retry is offered only when the server still reports one of the four
        // face-related steps. Otherwise nextStep carries the reported step so the flow can move
        // on.
        val sessionStepData = StepRecovery.refreshCurrentStepUntilSuccess("face_upload_error")
        val currentStep = sessionStepData.currentStep
        
        val canRetry = currentStep == SessionCurrentStep.FACE ||
                       currentStep == SessionCurrentStep.LIVENESS ||
                       currentStep == SessionCurrentStep.FACE_MATCH ||
                       currentStep == SessionCurrentStep.AGE_ESTIMATION
                       
        _state.value = FaceUploadState.Error(
            message = message,
            canRetry = canRetry,
            nextStep = if (canRetry) null else currentStep
        )
    }

    /**
     * Picks a user-facing message from the error body in priority order: a mapped feedback code,
     * then the detail text, then the generic upload error.
     */
    private suspend fun handleErrorResponse(statusCode: Int, responseBody: String?) {
        SdkLogger.e("[FaceUploadManager] Upload failed with status: $statusCode")
        
        var fallbackMessage: String = context.getString(R.string.face_upload_error)
        
        if (responseBody != null) {
            try {
                val json = JsonParser.parseString(responseBody).asJsonObject
                
                // Only the first feedback code is considered. With
                // {"feedback_codes":["X"],"detail":"Y"} and X missing from FACE_FEEDBACK_STRINGS,
                // the message becomes "Y". Any parse failure keeps the generic text.
                val feedbackCode = json.getAsJsonArray("feedback_codes")?.firstOrNull()?.asString
                val detail = json.get("detail")?.asString
                
                val feedbackResourceId = feedbackCode?.let { FACE_FEEDBACK_STRINGS[it] }
                if (feedbackResourceId != null) {
                    fallbackMessage = context.getString(feedbackResourceId)
                } else if (detail != null) {
                    fallbackMessage = detail
                }
            } catch (e: Exception) {
                // Fallback to default
            }
        }
        
        // Only 5xx responses ask the server for the current step. For example, 503 goes through
        // setErrorState, while 422 is always retryable with no refresh.
        val isServerError = statusCode >= 500
        if (isServerError) {
            setErrorState(fallbackMessage)
        } else {
            _state.value = FaceUploadState.Error(
                message = fallbackMessage,
                canRetry = true,
                nextStep = null
            )
        }
        
        // The event records both status and message, for example "HTTP 422: " followed by the
        // chosen text.
        EventService.attemptFailed(
            step = SessionEventStep.FACE_PASSIVE_LIVENESS,
            component = SessionEventComponent.FACE_CAMERA,
            error = "HTTP $statusCode: $fallbackMessage"
        )
    }

    private fun updateSessionFromResponse(response: NextStepResponse) {
        // Without existing session step data, the response's step changes are not stored anywhere.
        val currentSession = DiditSdk.sessionStepData ?: return
        val updatedSession = response.applyTo(currentSession)
        DiditSdk.updateSessionStepData(updatedSession)
    }
}
