package me.didit.sdk.ui

import kotlinx.coroutines.CoroutineScope

import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowVerificationFlowClosure5x1x1x20(private val coordinator: VerificationCoordinator) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        coordinator.finishWithSuccess()
    }
}
