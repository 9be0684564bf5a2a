/*
 * Takes no input and does nothing, so a click routed here changes nothing.
 */
package me.didit.sdk.features.face.ui

internal object FaceUploadStatusSheetSwallowClick : () -> Unit {
    override fun invoke() {}
}
