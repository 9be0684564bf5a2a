/*
 * Identity offset function: returns the given Int, so 240 yields 240.
 */
package me.didit.sdk.features.document.components

internal object DocumentUploadStatusSheetSlideInOffset : (Int) -> Int {
    override fun invoke(it: Int): Int = it
}
