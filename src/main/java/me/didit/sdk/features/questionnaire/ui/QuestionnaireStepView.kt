/*
 * Hosts one questionnaire step: it builds a QuestionnaireCoordinator for each questionnaire id,
 * wires the completion and response callbacks into it, starts it once, cleans it up when the step
 * leaves composition, and hands it to QuestionnaireView for rendering.
 */
package me.didit.sdk.features.questionnaire.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import me.didit.sdk.features.questionnaire.QuestionnaireCoordinator
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

@Composable
internal fun QuestionnaireStepView(
    questionnaireId: String,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onComplete: (SessionCurrentStep) -> Unit,
    onResponse: ((NextStepResponse) -> Unit)? = null,
    onBack: (() -> Unit)? = null,
) {
    // A new coordinator is created for each questionnaire id
    key(questionnaireId) {
        val coordinator = remember { QuestionnaireCoordinator() }
        // Runs once per coordinator, and the callbacks are assigned before start() so they are in
        // place when it runs.
        LaunchedEffect(Unit) {
            coordinator.onComplete = onComplete
            coordinator.onResponse = onResponse
            coordinator.start()
        }
        DisposableEffect(Unit) {
            onDispose {
                // Runs when the id changes or the view leaves composition, releasing the old
                // coordinator.
                coordinator.cleanup()
            }
        }
        QuestionnaireView(
            coordinator = coordinator,
            totalFeatures = totalFeatures,
            currentFeatureIndex = currentFeatureIndex,
            onClose = onClose,
            onBack = onBack,
        )
    }
}
