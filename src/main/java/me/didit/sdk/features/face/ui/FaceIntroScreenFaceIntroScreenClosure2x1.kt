package me.didit.sdk.features.face.ui

internal object FaceIntroScreenFaceIntroScreenClosure2x1 : Function1<Int, Int> {
    override fun invoke(it: Int): Int {
        return -it
    }
}
