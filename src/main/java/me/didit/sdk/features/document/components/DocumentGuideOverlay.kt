/*
 * Draws the document capture guide over the camera preview. From the available size it derives a
 * centred frame 90% of the width with passport or ID-card proportions. It dims everything outside
 * the frame, strokes its border in a colour chosen by detection state, optionally outlines the
 * detected document and places the preview animation inside. The frame is reported in view pixels
 * whenever its geometry changes.
 */
package me.didit.sdk.features.document.components

import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import me.didit.sdk.core.ml.DetectionState
import me.didit.sdk.ui.theme.ThemeManager
import kotlin.math.roundToInt

/**
 * Dims the camera preview outside a document-shaped guide frame (passport or ID-card proportions),
 * tints the frame's border by the detection state, shows the document preview animation inside it
 * and reports the frame, in view pixels, through [onGuideFrame].
 */
@Composable
internal fun DocumentGuideOverlay(
    isPassport: Boolean,
    isBackSide: Boolean,
    isCameraReady: Boolean,
    state: DetectionState,
    closenessScore: Float,
    isScanning: Boolean,
    detectedFrame: RectF?,
    isAutoDetectionEnabled: Boolean,
    onGuideFrame: (RectF) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        val viewWidth = with(density) { maxWidth.toPx() }
        val viewHeight = with(density) { maxHeight.toPx() }
        val aspectRatio = if (isPassport) PASSPORT_ASPECT_RATIO else ID_CARD_ASPECT_RATIO
        // Example: a 1080 x 2340 px view gives width 972. A passport frame is then about 684.5
        // high, at left 54 and top about 827.7, while an ID card is about 612.9 high. Height
        // follows from width alone.
        val frameWidth = viewWidth * FRAME_WIDTH_FRACTION
        val frameHeight = frameWidth / aspectRatio
        val frameLeft = (viewWidth - frameWidth) / 2f
        val frameTop = (viewHeight - frameHeight) / 2f
        // Remembered on its four values so a new RectF, and hence a new report, only comes when
        // the geometry changes.
        val guideFrame = remember(frameLeft, frameTop, frameWidth, frameHeight) {
            RectF(frameLeft, frameTop, frameLeft + frameWidth, frameTop + frameHeight)
        }

        LaunchedEffect(guideFrame) {
            // A zero-size frame, as from unmeasured constraints, is not reported.
            if (guideFrame.width() > 0f && guideFrame.height() > 0f) {
                onGuideFrame(guideFrame)
            }
        }

        // First match wins: captured, scanning or full closeness give the button colour; detected
        // or aligned give plain white; anything else gives 80% white.
        val borderColor = when {
            state is DetectionState.Captured -> ThemeManager.button1
            isScanning || closenessScore >= 1f -> ThemeManager.button1
            state is DetectionState.Detected || state is DetectionState.Aligned -> Color.White
            else -> Color.White.copy(alpha = 0.8f)
        }
        val cornerRadius = with(density) { 16.dp.toPx() }
        val strokeWidth = with(density) { 3.dp.toPx() }

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(DocumentGuideOverlayOffscreenCompositing),
        ) {
            // Order matters: the dim layer, then the Clear hole, then the border, so the stroke
            // isn't erased by the hole.
            drawRect(Color.Black.copy(alpha = 0.55f))
            // BlendMode.Clear erases the dim pixels in the frame's rounded shape; it relies on the
            // canvas's graphicsLayer setup.
            drawRoundRect(
                color = Color.Transparent,
                topLeft = Offset(frameLeft, frameTop),
                size = Size(frameWidth, frameHeight),
                cornerRadius = CornerRadius(cornerRadius, cornerRadius),
                blendMode = BlendMode.Clear,
            )
            drawRoundRect(
                color = borderColor,
                topLeft = Offset(frameLeft, frameTop),
                size = Size(frameWidth, frameHeight),
                cornerRadius = CornerRadius(cornerRadius, cornerRadius),
                style = Stroke(width = strokeWidth),
            )
            // The detected rectangle is drawn as given, so it must already be in this overlay's
            // pixel coordinates; empty rectangles are skipped.
            if (isAutoDetectionEnabled && detectedFrame != null && !detectedFrame.isEmpty) {
                drawRoundRect(
                    color = borderColor.copy(alpha = 0.6f),
                    topLeft = Offset(detectedFrame.left, detectedFrame.top),
                    size = Size(detectedFrame.width(), detectedFrame.height()),
                    cornerRadius = CornerRadius(cornerRadius / 2f, cornerRadius / 2f),
                    style = Stroke(width = strokeWidth / 2f),
                )
            }
        }

        // Offsets by the frame's top-left, rounded to whole pixels, so the animation sits inside
        // the frame at its pixel size.
        Box(modifier = Modifier.offset { IntOffset(frameLeft.roundToInt(), frameTop.roundToInt()) }) {
            DocumentPreviewAnimation(
                isPassport = isPassport,
                isBackSide = isBackSide,
                isCameraReady = isCameraReady,
                previewWidthPx = frameWidth,
                previewHeightPx = frameHeight,
            )
        }
    }
}

/**
 * Width divided by height.
 */
private const val PASSPORT_ASPECT_RATIO = 1.42f
private const val ID_CARD_ASPECT_RATIO = 1.586f
private const val FRAME_WIDTH_FRACTION = 0.9f
