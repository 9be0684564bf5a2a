package me.didit.sdk.features.document.components

import me.didit.sdk.models.session.SessionCurrentStep

internal object DocumentUploadStatusSheetDocumentUploadStatusSheetClosure : (SessionCurrentStep) -> Unit {
    override fun invoke(it: SessionCurrentStep) = Unit
}
