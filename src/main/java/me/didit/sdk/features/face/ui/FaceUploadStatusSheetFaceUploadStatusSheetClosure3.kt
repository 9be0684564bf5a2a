package me.didit.sdk.features.face.ui

internal object FaceUploadStatusSheetFaceUploadStatusSheetClosure3 : (Int) -> Int {
    override fun invoke(value: Int): Int = value
}
