/*
 * Suspend effect block that finishes the verification flow successfully through the coordinator;
 * the coroutine scope passed in is unused.
 */
package me.didit.sdk.ui

import kotlinx.coroutines.CoroutineScope

import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowAutoFinishOnComplete(private val coordinator: VerificationCoordinator) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        coordinator.finishWithSuccess()
    }
}
