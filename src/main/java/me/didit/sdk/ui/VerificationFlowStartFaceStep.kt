/*
 * Effect block that starts the face step with the current session step data and then connects the
 * five face coordinator callbacks to the verification coordinator. Completion and response are
 * forwarded as they are. The active-liveness transition calls beginBackendTransition, and the
 * active-liveness reset calls resetBackendProcessing.
 */
package me.didit.sdk.ui

import kotlinx.coroutines.CoroutineScope

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowStartFaceStep(private val faceCoordinator: FaceCoordinator, private val coordinator: VerificationCoordinator) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        faceCoordinator.start(DiditSdk.sessionStepData)
        faceCoordinator.setOnComplete { nextStep -> coordinator.handleStepComplete(nextStep) }
        faceCoordinator.setOnResponse { response -> coordinator.handleStepResponse(response) }
        faceCoordinator.setOnActiveLivenessTransition { coordinator.beginBackendTransition() }
        faceCoordinator.setOnActiveLivenessReset { coordinator.resetBackendProcessing() }
    }
}
