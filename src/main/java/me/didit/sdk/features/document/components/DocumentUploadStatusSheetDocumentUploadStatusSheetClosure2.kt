package me.didit.sdk.features.document.components

internal object DocumentUploadStatusSheetDocumentUploadStatusSheetClosure2 : (Int) -> Int {
    override fun invoke(it: Int): Int = it
}
