/*
 * Negates its argument, so an input of 80 yields -80.
 */
package me.didit.sdk.features.face.ui

internal object FaceIntroScreenToastEnterOffset : Function1<Int, Int> {
    override fun invoke(it: Int): Int {
        return -it
    }
}
