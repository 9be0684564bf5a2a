/*
 * Draws a full-screen face-capture overlay. It dims the screen, cuts a clear oval window out of
 * the dim layer, and strokes a border around that window whose colour follows a smoothed alignment
 * score. Below it sit an instruction caption and a bottom row with a camera-switch slot and a
 * shutter button. The isSuccess flag overrides the score-driven colour and hides both the caption
 * and the shutter. The oval geometry is computed once per layout pass and shared by the cutout and
 * border drawing, so both always line up.
 */
package me.didit.sdk.features.face.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Stateless apart from the animation. The caller supplies the score, flags and slots on each
 * recomposition. privacyModeEnabled is accepted but not read here.
 */
@Composable
internal fun FaceFrameOverlay(
    instruction: String,
    alignmentScore: Float = 0f,
    isSuccess: Boolean = false,
    showCameraButton: Boolean = true,
    privacyModeEnabled: Boolean = false,
    cameraSwitchContent: @Composable (() -> Unit)? = null,
    onCapture: (() -> Unit)? = null
) {
    // Eases each change of alignmentScore over 200 ms, so the border colour steps between tiers
    // without flicker when the score jitters.
    val animatedAlignment by animateFloatAsState(
        targetValue = alignmentScore,
        animationSpec = tween(200),
        label = "alignment"
    )

    // isSuccess is checked first and wins regardless of score. For example, an animated score of
    // 0.5 passes the 0.33 test but not the 0.67 one, so the border is button1 at alpha 0.5. Scores
    // below 0.33, including the default 0, fall to the faint background colour.
    val borderColor = when {
        isSuccess -> ThemeManager.button1
        animatedAlignment >= 0.67f -> ThemeManager.button1.copy(alpha = 0.8f)
        animatedAlignment >= 0.33f -> ThemeManager.button1.copy(alpha = 0.5f)
        else -> ThemeManager.background.copy(alpha = 0.6f)
    }

    // The stroke is centred on the oval's edge, so 5 dp of this width overlaps the clear window
    // and 5 dp lies on the dim layer.
    val borderWidth = 10.dp

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Oval/face frame dimensions
        val screenWidth = maxWidth
        val screenHeight = maxHeight
        val ovalWidth: Dp
        val ovalHeight: Dp
        // Portrait sizes the oval from the width, and landscape (or square) sizes it from the
        // height. A 400 dp wide portrait screen gives 256 dp by about 324 dp. A 360 dp tall
        // landscape screen gives about 230 dp tall by 170 dp wide.
        if (screenHeight > screenWidth) {
            ovalWidth = screenWidth * 0.64f
            ovalHeight = ovalWidth / 0.79f
        } else {
            ovalHeight = screenHeight * 0.64f
            ovalWidth = ovalHeight * 0.74f
        }
        val ovalCenterX = screenWidth / 2f
        // Lifts the oval 32 dp above the true centre, leaving room for the caption and buttons at
        // the bottom.
        val ovalCenterY = screenHeight / 2f - 32.dp

        // drawOval works in pixels, so every dp measurement is converted with the current density
        // before use in the draw lambdas.
        val density = LocalDensity.current
        val ovalWidthPx = with(density) { ovalWidth.toPx() }
        val ovalHeightPx = with(density) { ovalHeight.toPx() }
        val ovalCenterXPx = with(density) { ovalCenterX.toPx() }
        val ovalCenterYPx = with(density) { ovalCenterY.toPx() }
        val borderWidthPx = with(density) { borderWidth.toPx() }

        // Draw semi-transparent overlay with oval cutout
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // The layer is composited offscreen so that the BlendMode.Clear oval below
                    // erases only this layer's dim fill. That leaves a transparent hole showing
                    // whatever is behind the overlay, instead of clearing straight through the
                    // window.
                    drawRect(color = Color.Black.copy(alpha = 0.1f))

                    // Cut out the oval frame area
                    drawOval(
                        color = Color.Black,
                        topLeft = Offset(ovalCenterXPx - ovalWidthPx / 2, ovalCenterYPx - ovalHeightPx / 2),
                        size = Size(ovalWidthPx, ovalHeightPx),
                        blendMode = BlendMode.Clear
                    )
                }
        )

        // Draw oval border
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawWithContent {
                    // Uses the same topLeft and size as the cutout, so the ring stays centred on
                    // the window's edge.
                    drawOval(
                        color = borderColor,
                        topLeft = Offset(ovalCenterXPx - ovalWidthPx / 2, ovalCenterYPx - ovalHeightPx / 2),
                        size = Size(ovalWidthPx, ovalHeightPx),
                        style = Stroke(width = borderWidthPx)
                    )
                }
        )

        // Content overlay
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = DiditDimensions.spacingMD),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Instruction text
            if (!isSuccess) {
                // The padding, then background, then padding order gives an outer margin from the
                // screen edges plus inner padding inside the rounded dim pill.
                Text(
                    text = instruction,
                    modifier = Modifier
                        .padding(horizontal = DiditDimensions.spacingXL)
                        .background(
                            color = Color.Black.copy(alpha = 0.1f),
                            shape = RoundedCornerShape(12.dp)
                        )
                        .padding(
                            horizontal = DiditDimensions.spacingXL,
                            vertical = DiditDimensions.spacingMD
                        ),
                    style = DiditTypography.headline,
                    color = Color.White,
                    textAlign = TextAlign.Center
                )
            }

            // Fixed gap between the caption and the button row, also kept on success when the
            // caption is absent.
            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            // Bottom buttons
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = DiditDimensions.spacingLG),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Camera switch button
                Box(
                    modifier = Modifier.size(44.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // With no slot content the 44 dp box stays empty but still occupies space, so
                    // the shutter does not shift.
                    cameraSwitchContent?.invoke()
                }

                // This weight and the one after the shutter are equal, and both side boxes are 44
                // dp, so the shutter sits exactly at the row's horizontal centre.
                Spacer(modifier = Modifier.weight(1f))

                // Shutter button
                if (showCameraButton && !isSuccess) {
                    // A null onCapture leaves the button visible but makes a tap do nothing.
                    IconButton(
                        onClick = { onCapture?.invoke() },
                        modifier = Modifier
                            .size(64.dp)
                            .shadow(8.dp, CircleShape)
                            .clip(CircleShape)
                            .background(Color.White)
                    ) {
                        // The 52 dp black ring inside the 64 dp white disc leaves a 6 dp white
                        // margin on each side.
                        Spacer(
                            modifier = Modifier
                                .size(52.dp)
                                .border(2.dp, Color.Black, CircleShape)
                        )
                    }
                } else {
                    // Takes the shutter's 64 dp footprint so the row height and the centring do
                    // not change when the button is hidden.
                    Spacer(
                        modifier = Modifier
                            .size(64.dp)
                    )
                }

                Spacer(modifier = Modifier.weight(1f))

                // Spacer matching camera switch width for symmetry
                Spacer(modifier = Modifier.width(44.dp))
            }

            // Extra clearance beneath the buttons, added on top of the navigation-bar inset and
            // spacingMD bottom padding.
            Spacer(modifier = Modifier.height(50.dp))
        }
    }
}
