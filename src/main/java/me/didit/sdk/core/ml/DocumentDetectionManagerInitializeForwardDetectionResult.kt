/*
 * Adapts a detection callback to DocumentDetectionManager by passing the result, which may be
 * null, and the image width and height unchanged to handleDetectionResult.
 */
package me.didit.sdk.core.ml

/**
 * Forwards detection results to the manager.
 */
internal class DocumentDetectionManagerInitializeForwardDetectionResult(
    private val manager: DocumentDetectionManager
) : (DocumentDetectionResult?, Float, Float) -> Unit {
    override fun invoke(result: DocumentDetectionResult?, imageWidth: Float, imageHeight: Float) {
        manager.handleDetectionResult(result, imageWidth, imageHeight)
    }
}
