/*
 * Graphics-layer block that sets offscreen compositing, so the layer's content is drawn into its
 * own buffer before reaching the screen.
 */
package me.didit.sdk.features.document.components

import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope

internal object DocumentGuideOverlayOffscreenCompositing : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.compositingStrategy = CompositingStrategy.Offscreen
    }
}
