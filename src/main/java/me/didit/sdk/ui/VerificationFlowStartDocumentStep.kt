package me.didit.sdk.ui

import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.DiditSdk
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

/** Starts the document step: start(step, sessionData), and hands its
 *  complete/response callbacks on to VerificationCoordinator. */
internal class VerificationFlowStartDocumentStep(
    private val documentCoordinator: DocumentCoordinator,
    private val step: SessionCurrentStep,
    private val coordinator: VerificationCoordinator,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Reads DiditSdk.sessionStepData when the effect runs, not when this object is built. A rerun
     * after the flow state changes starts the coordinator again.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The session data is passed along with the step.
        documentCoordinator.start(step, sessionStepData = DiditSdk.sessionStepData)
        // The callbacks are set after start and replaced on every rerun.
        documentCoordinator.setOnComplete { nextStep -> coordinator.handleStepComplete(nextStep) }
        documentCoordinator.setOnResponse { response -> coordinator.handleStepResponse(response) }
    }
}
