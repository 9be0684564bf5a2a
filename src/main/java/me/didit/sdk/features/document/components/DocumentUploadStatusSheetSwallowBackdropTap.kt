/*
 * Does nothing when invoked, so a tap routed here has no effect.
 */
package me.didit.sdk.features.document.components

internal object DocumentUploadStatusSheetSwallowBackdropTap : () -> Unit {
    override fun invoke() = Unit
}
