/*
 * Effect block that starts the Poa step with the current session step data. Only after that does
 * it set the completion and response handlers, which are new PoaCompleteHandler and
 * PoaResponseHandler objects built around the verification coordinator.
 */
package me.didit.sdk.ui

import kotlinx.coroutines.CoroutineScope

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowStartPoaStep(
    private val poaCoordinator: PoaCoordinator,
    private val coordinator: VerificationCoordinator,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        poaCoordinator.start(DiditSdk.sessionStepData)
        poaCoordinator.setOnComplete(PoaCompleteHandler(coordinator))
        poaCoordinator.setOnResponse(PoaResponseHandler(coordinator))
    }
}
