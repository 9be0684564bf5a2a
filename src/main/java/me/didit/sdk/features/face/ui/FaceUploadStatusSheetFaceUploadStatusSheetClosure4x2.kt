package me.didit.sdk.features.face.ui

internal object FaceUploadStatusSheetFaceUploadStatusSheetClosure4x2 : () -> Unit {
    override fun invoke() {}
}
