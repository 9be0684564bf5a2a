package me.didit.sdk.features.document.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.R

/**
 * Plays a one-shot guide animation over the camera preview once the camera is ready, then hides
 * itself: a passport opens, an ID back side flips from front to back, and an ID front simply fades
 * out.
 */
@Composable
internal fun DocumentPreviewAnimation(
    isPassport: Boolean,
    isBackSide: Boolean,
    isCameraReady: Boolean,
    previewWidthPx: Float,
    previewHeightPx: Float,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // Stays false once the animation ends, so this composable draws nothing for the rest of its
    // life in the composition, even if its parameters change later.
    var showPreview by remember { mutableStateOf(true) }

    // Animation states
    val flipAngle = remember { Animatable(0f) }
    val coverAngle = remember { Animatable(0f) }
    val contentAlpha = remember { Animatable(0f) }
    val overallAlpha = remember { Animatable(1f) }

    val widthDp = with(density) { previewWidthPx.toDp() }
    val heightDp = with(density) { previewHeightPx.toDp() }
    // The graphics layer takes camera distance in pixels, so scaling by density gives the same
    // perspective depth on every screen.
    val cameraDistance = 12f * density.density

    // Keyed on isCameraReady, so a change cancels any running sequence and restarts it. Animatable
    // values keep whatever point they had reached. The showPreview check stops a finished sequence
    // from playing again.
    LaunchedEffect(isCameraReady) {
        if (isCameraReady && showPreview) {
            // Camera ready delay
            delay(100)
            delay(1000) // 1 second initial delay

            if (isPassport) {
                // Passport animation: open then fade
                launch {
                    // Launched as a child coroutine so the cover rotation runs at the same time as
                    // the content fade below, not before it.
                    coverAngle.animateTo(90f, tween(800))
                }
                delay(400)
                // Timeline after the 1100 ms wait: the cover starts at 0 ms, content fades in from
                // 400 to 800 ms, and the cover reaches 90 degrees at 800 ms. After a 1000 ms hold
                // comes a 600 ms fade-out.
                contentAlpha.animateTo(1f, tween(400))
                delay(1000)
            } else if (isBackSide) {
                // ID back side: show the front first, then flip to the back
                flipAngle.animateTo(180f, tween(800)) // Flip from front (0) to back (180)
                delay(500) // Wait 0.5 seconds on the back
            } else {
                // ID Front: Show Front, then fade right after the initial delay
                overallAlpha.animateTo(0f, tween(600))
                showPreview = false
                return@LaunchedEffect
            }

            // Fade out (only reached for the passport and back side animations)
            overallAlpha.animateTo(0f, tween(600))
            showPreview = false
        }
    }


    // Returning before the Box removes the preview from the layout entirely, not just at zero
    // alpha.
    if (!showPreview) return

    Box(
        modifier = modifier
            .size(widthDp, heightDp)
            .alpha(overallAlpha.value),
        contentAlignment = Alignment.Center
    ) {
        if (isPassport) {
            PassportPreview(
                coverAngle = coverAngle.value,
                contentAlpha = contentAlpha.value,
                widthDp = widthDp,
                heightDp = heightDp,
                cameraDistance = cameraDistance
            )
        } else {
            if (isBackSide) {
                // ID back side: start with the front showing, then flip to the back
                IdCardFlipPreview(
                    flipAngle = flipAngle.value,
                    widthDp = widthDp,
                    heightDp = heightDp,
                    cameraDistance = cameraDistance
                )
            } else {
                // ID Front: No animation, just show front immediately with fade
                Image(
                    painter = painterResource(R.drawable.ic_id_card_front),
                    contentDescription = null,
                    modifier = Modifier.size(widthDp, heightDp),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

@Composable
private fun IdCardFlipPreview(
    flipAngle: Float,
    widthDp: androidx.compose.ui.unit.Dp,
    heightDp: androidx.compose.ui.unit.Dp,
    cameraDistance: Float
) {
    Box(
        modifier = Modifier.size(widthDp, heightDp),
        contentAlignment = Alignment.Center
    ) {
        // The front and back images are swapped at 90 degrees, where the card is edge-on and has
        // no visible width. This hides the switch, and only one face is drawn at any angle.
        if (flipAngle < 90f) {
            Image(
                painter = painterResource(R.drawable.ic_id_card_front),
                contentDescription = null,
                modifier = Modifier
                    .size(widthDp, heightDp)
                    .graphicsLayer {
                        rotationY = flipAngle
                        this.cameraDistance = cameraDistance
                    },
                contentScale = ContentScale.Fit
            )
        }

        if (flipAngle >= 90f) {
            Image(
                painter = painterResource(R.drawable.ic_id_card_back),
                contentDescription = null,
                modifier = Modifier
                    .size(widthDp, heightDp)
                    // Offset by 180 so the back side is not drawn mirrored
                    .graphicsLayer {
                        // Worked example: at flipAngle 180 this gives 360 degrees, which faces the
                        // viewer. At flipAngle 90 it gives 270, which is edge-on like the front
                        // face at the swap point.
                        rotationY = flipAngle + 180f
                        this.cameraDistance = cameraDistance
                    },
                contentScale = ContentScale.Fit
            )
        }
    }
}

@Composable
private fun PassportPreview(
    coverAngle: Float,
    contentAlpha: Float,
    widthDp: androidx.compose.ui.unit.Dp,
    heightDp: androidx.compose.ui.unit.Dp,
    cameraDistance: Float
) {
    Box(
        modifier = Modifier.size(widthDp, heightDp),
        contentAlignment = Alignment.Center
    ) {
        // Drawn first, so the cover image composed after it sits on top. Its alpha is driven
        // separately so the pages appear while the cover lifts.
        Image(
            painter = painterResource(R.drawable.ic_passport_content),
            contentDescription = null,
            modifier = Modifier
                .size(widthDp, heightDp)
                .alpha(contentAlpha),
            contentScale = ContentScale.Fit
        )

        // The cover animates to exactly 90 degrees, so once the opening finishes it is dropped.
        // Only the content image remains for the hold and fade.
        if (coverAngle < 90f) {
            Image(
                painter = painterResource(R.drawable.ic_passport_cover),
                contentDescription = null,
                modifier = Modifier
                    .size(widthDp, heightDp)
                    .graphicsLayer {
                        rotationX = coverAngle
                        // Rotating about the top edge makes the cover swing up like a hinge
                        // instead of turning about its centre.
                        transformOrigin = TransformOrigin(0.5f, 0f) // Top anchor
                        this.cameraDistance = cameraDistance
                    },
                contentScale = ContentScale.Fit
            )
        }
    }
}
