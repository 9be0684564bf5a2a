package me.didit.sdk.features.document.components

internal object DocumentUploadStatusSheetDocumentUploadStatusSheetClosure4x2 : () -> Unit {
    override fun invoke() = Unit
}
