/*
 * Forwards a next-button click to the coordinator's goNext, passing along the Context captured at
 * construction.
 */
package me.didit.sdk.features.questionnaire.ui

import android.content.Context
import me.didit.sdk.features.questionnaire.QuestionnaireCoordinator

internal class QuestionnaireViewNextButtonGoNext(
    private val coordinator: QuestionnaireCoordinator,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        coordinator.goNext(context)
    }
}
