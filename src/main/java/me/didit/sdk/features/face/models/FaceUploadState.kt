/*
 * Models face upload progress as one of a closed set of states: idle, uploading, processing,
 * success holding the server response, or error with a retry flag.
 */
package me.didit.sdk.features.face.models

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

internal sealed class FaceUploadState {
    data object Idle : FaceUploadState()
    data object Uploading : FaceUploadState()
    data object Processing : FaceUploadState()

    data class Success(val response: NextStepResponse) : FaceUploadState() {
        val nextStep: SessionCurrentStep
            get() = response.getNextStepEnum()
    }

    data class Error(
        val message: String,
        val canRetry: Boolean,
        val nextStep: SessionCurrentStep? = null
    ) : FaceUploadState()

    /**
     * True for both in-flight states, so callers can show a loading indicator without matching
     * each case.
     */
    val isLoading: Boolean
        get() = this is Uploading || this is Processing
}
