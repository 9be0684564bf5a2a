package me.didit.sdk.ui

import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.DiditSdk
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

/** Запуск Document-шага — start(step, sessionData) + проброс
 *  колбэков complete/response в VerificationCoordinator. */
internal class VerificationFlowStartDocumentStep(
    private val documentCoordinator: DocumentCoordinator,
    private val step: SessionCurrentStep,
    private val coordinator: VerificationCoordinator,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Данные сессии передаются вместе с шагом.
        documentCoordinator.start(step, sessionStepData = DiditSdk.sessionStepData)
        documentCoordinator.setOnComplete { nextStep -> coordinator.handleStepComplete(nextStep) }
        documentCoordinator.setOnResponse { response -> coordinator.handleStepResponse(response) }
    }
}
