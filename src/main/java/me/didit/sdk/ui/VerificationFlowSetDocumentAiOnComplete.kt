/*
 * Effect block for the Document AI step that starts nothing; it only installs an onComplete
 * handler on the upload manager, and that handler routes the reported next step to
 * handleStepComplete.
 */
package me.didit.sdk.ui

import kotlinx.coroutines.CoroutineScope

import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class VerificationFlowSetDocumentAiOnComplete(private val documentAiUploadManager: DocumentAiUploadManager, private val coordinator: VerificationCoordinator) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        documentAiUploadManager.onComplete = { nextStep -> coordinator.handleStepComplete(nextStep) }
    }
}
