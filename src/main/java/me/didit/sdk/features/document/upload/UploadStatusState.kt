package me.didit.sdk.features.document.upload

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * State for the upload status screen.
 */
internal sealed class UploadStatusState {
    /** Initial upload state before starting */
    data object Idle : UploadStatusState()

    /** Uploading document image */
    data object Uploading : UploadStatusState()

    /** Processing/analyzing documents */
    data object Processing : UploadStatusState()

    /** Need to upload back document */
    data object NeedBack : UploadStatusState()

    /** Document checks complete, advancing to next step */
    data class Advanced(val nextStep: SessionCurrentStep) : UploadStatusState()

    /** Upload complete - success (full result) */
    data class Success(val response: NextStepResponse) : UploadStatusState() {
        /**
         * Read from the response on each access and may be null, unlike Advanced, which always
         * carries a step.
         */
        val nextStep: SessionCurrentStep? get() = response.nextStepEnum
    }

    /** Document type not allowed error */
    data class DocumentNotAllowedError(
        val message: String,
        val documentType: String,
        val countryCode: String
    ) : UploadStatusState()

    /** General error state */
    data class Error(
        val message: String,
        val isRetryable: Boolean = true
    ) : UploadStatusState()

    /**
     * The three flags never overlap; Idle sets none of them.
     */
    val isLoading: Boolean
        get() = this is Uploading || this is Processing

    /**
     * NeedBack counts as complete alongside Success and Advanced, so a finished front upload that
     * still needs a back side is not loading.
     */
    val isComplete: Boolean
        get() = this is Success || this is NeedBack || this is Advanced

    /**
     * True for both error types, whatever isRetryable says.
     */
    val isError: Boolean
        get() = this is Error || this is DocumentNotAllowedError
}
