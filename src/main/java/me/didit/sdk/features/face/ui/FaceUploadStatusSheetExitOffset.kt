/*
 * Identity offset function: returns the given Int, so 300 yields 300.
 */
package me.didit.sdk.features.face.ui

internal object FaceUploadStatusSheetExitOffset : (Int) -> Int {
    override fun invoke(value: Int): Int = value
}
