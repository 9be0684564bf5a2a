/*
 * Takes a SessionCurrentStep, ignores it, and returns Unit with no side effect.
 */
package me.didit.sdk.features.document.components

import me.didit.sdk.models.session.SessionCurrentStep

internal object DocumentUploadStatusSheetIgnoreAdvanced : (SessionCurrentStep) -> Unit {
    override fun invoke(it: SessionCurrentStep) = Unit
}
