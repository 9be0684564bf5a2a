package me.didit.sdk.features.face.ui

import me.didit.sdk.models.session.SessionCurrentStep

internal object FaceUploadStatusSheetFaceUploadStatusSheetClosure : (SessionCurrentStep) -> Unit {
    override fun invoke(it: SessionCurrentStep) {}
}
