/*
 * Accepts a SessionCurrentStep, ignores it, and returns Unit with no side effects.
 */
package me.didit.sdk.features.face.ui

import me.didit.sdk.models.session.SessionCurrentStep

internal object FaceUploadStatusSheetDefaultOnAdvanced : (SessionCurrentStep) -> Unit {
    override fun invoke(it: SessionCurrentStep) {}
}
