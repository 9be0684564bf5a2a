/*
 * Effect block that starts the KYB step with its SessionCurrentStep and the current session step
 * data. It then forwards the KYB coordinator's completion, response and sub-step changes to
 * handleStepComplete, handleStepResponse and handleKybStepChanged on the verification coordinator,
 * in that pairing.
 */
package me.didit.sdk.ui

import kotlinx.coroutines.CoroutineScope

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowStartKybStep(private val kybCoordinator: KybCoordinator, private val step: SessionCurrentStep, private val coordinator: VerificationCoordinator) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        kybCoordinator.start(step, DiditSdk.sessionStepData)
        kybCoordinator.setOnComplete { nextStep -> coordinator.handleStepComplete(nextStep) }
        kybCoordinator.setOnResponse { response -> coordinator.handleStepResponse(response) }
        kybCoordinator.setOnStepChanged { kybStep -> coordinator.handleKybStepChanged(kybStep) }
    }
}
