/*
 * Shows a modal bottom sheet that tracks an NFC document read through three state flows on
 * coordinator.nfcManager: progress, readResult and error. Effects pass each non-null result or
 * error to the coordinator and vibrate on success and on entering authentication. The back key and
 * the Cancel button both report NfcError.SessionCancelled. The sheet slides up over a dimming
 * scrim after first composition, and progress.phase picks its title, status text, icon animation
 * and dot bar. NfcSheetAnimation chooses waves or a checkmark, NfcDotProgressBar maps
 * overallProgress onto ten dots, and triggerHaptic wraps the vibrator APIs across platform levels.
 */
package me.didit.sdk.features.nfc.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import me.didit.sdk.R
import me.didit.sdk.features.nfc.NfcCoordinator
import me.didit.sdk.features.nfc.models.NfcError
import me.didit.sdk.features.nfc.models.NfcReadPhase
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Internal NFC scanning bottom sheet.
 *
 * Displays:
 * - NFC icon with waves, or a checkmark on success
 * - Dot progress bar with shimmer
 * - Status message
 * - Hold document instruction
 * - Cancel button
 */
@Composable
internal fun NfcScanningSheet(coordinator: NfcCoordinator) {
    // progress is read for both phase and overallProgress, and collectAsState recomposes the sheet
    // on every emission.
    val progress by coordinator.nfcManager.progress.collectAsState()
    // readResult and error are keys of the LaunchedEffects below, so each new value starts a fresh
    // effect, while re-emitting an equal value does not run it again.
    val readResult by coordinator.nfcManager.readResult.collectAsState()
    val error by coordinator.nfcManager.error.collectAsState()
    val context = LocalContext.current

    // Trigger success
    LaunchedEffect(readResult) {
        // These effects also run on first composition while the values are still null, and let
        // skips that case. On success the device vibrates for 100 ms before the result is handed
        // on.
        readResult?.let { result ->
            triggerHaptic(context, durationMs = 100)
            coordinator.handleReadSuccess(result)
        }
    }

    // Trigger error
    LaunchedEffect(error) {
        // Errors are forwarded without vibration, through the same coordinator method that the
        // cancel paths use.
        error?.let { coordinator.handleReadError(it) }
    }

    // Haptic on authenticating
    LaunchedEffect(progress.phase) {
        // The effect is keyed on phase, so the 50 ms pulse fires once per switch into
        // AUTHENTICATING, not on each progress update within that phase.
        if (progress.phase == NfcReadPhase.AUTHENTICATING) {
            triggerHaptic(context, durationMs = 50)
        }
    }

    // Cancel the session on back press
    BackHandler(enabled = true) {
        // With enabled = true, back never closes the sheet directly. It always goes through the
        // coordinator as a cancellation, exactly like the Cancel button.
        coordinator.handleReadError(NfcError.SessionCancelled)
    }

    // Slide-up animation
    var visible by remember { mutableStateOf(false) }
    // visible starts false, so the first frame has the panel 400dp down and a clear scrim. Setting
    // it from an effect after that frame makes both animations run. Starting it as true would skip
    // the entrance.
    LaunchedEffect(Unit) { visible = true }

    // A damping ratio of 0.5 lets the panel overshoot past 0dp a little before it settles.
    val slideOffset by animateDpAsState(
        targetValue = if (visible) 0.dp else 400.dp,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "sheet_offset"
    )

    // The scrim fades linearly in time to 50% black over 300 ms, in parallel with the slide.
    val scrimAlpha by animateFloatAsState(
        targetValue = if (visible) 0.5f else 0f,
        animationSpec = tween(durationMillis = 300),
        label = "scrim_alpha"
    )

    // The full-screen box consumes taps on the scrim, so they never reach content beneath.
    // indication = null suppresses the ripple that clickable would otherwise draw.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = scrimAlpha))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = NfcScanningSheetSwallowClick
            )
    ) {
        // offset comes before clip and background, so the rounded background moves with the
        // content. clip comes before background, so only the top corners are rounded.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = slideOffset)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(ThemeManager.background)
                .padding(horizontal = DiditDimensions.spacingLG)
                .padding(top = 32.dp, bottom = DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

            // Title
            Text(
                text = when (progress.phase) {
                    // The when is used as an expression, so every NfcReadPhase needs a branch here
                    // and in the status text and bar below. ERROR leaves the title blank.
                    NfcReadPhase.WAITING -> stringResource(R.string.nfc_sheet_title_ready)
                    NfcReadPhase.AUTHENTICATING -> stringResource(R.string.nfc_message_authenticating)
                    NfcReadPhase.READING -> stringResource(R.string.nfc_message_hold_still)
                    NfcReadPhase.SUCCESS -> stringResource(R.string.nfc_message_success)
                    NfcReadPhase.ERROR -> ""
                },
                modifier = Modifier.fillMaxWidth(),
                style = DiditTypography.title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center
            )

            // Fixed spacing keeps the title, animation area and status text at stable positions as
            // the phase changes.
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Icon / Waves / Checkmark area
            NfcSheetAnimation(phase = progress.phase)

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Status message
            Text(
                text = when (progress.phase) {
                    // WAITING and AUTHENTICATING share the same hold-document instruction. Only
                    // READING and SUCCESS change the status text.
                    NfcReadPhase.WAITING -> stringResource(R.string.nfc_message_hold_document)
                    NfcReadPhase.AUTHENTICATING -> stringResource(R.string.nfc_message_hold_document)
                    NfcReadPhase.READING -> stringResource(R.string.nfc_sheet_reading_progress)
                    NfcReadPhase.SUCCESS -> stringResource(R.string.nfc_upload_success)
                    NfcReadPhase.ERROR -> ""
                },
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG)
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Dot progress bar
            NfcDotProgressBar(
                progress = when (progress.phase) {
                    // WAITING pins the bar to 0 and SUCCESS to 1 whatever overallProgress says. A
                    // read that last reported 0.85 therefore shows all ten dots filled once
                    // SUCCESS arrives.
                    NfcReadPhase.WAITING -> 0f
                    NfcReadPhase.SUCCESS -> 1f
                    else -> progress.overallProgress
                },
                isIndeterminate = progress.phase == NfcReadPhase.AUTHENTICATING,
                isVisible = progress.phase != NfcReadPhase.WAITING
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXXL))

            // Cancel button
            SecondaryButton(
                text = stringResource(R.string.common_cancel),
                onClick = { coordinator.handleReadError(NfcError.SessionCancelled) }
            )

            // The spacer has no size of its own. Its height is the navigation bar inset, which
            // keeps the Cancel button above the system bar.
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}

// ── NFC Sheet Animation ──────────────────────────────────────────────
// Shows the NFC icon with expanding waves for waiting/authenticating/reading,
// a success checkmark for success, and nothing for error.

@Composable
private fun NfcSheetAnimation(phase: NfcReadPhase) {
    Box(
        modifier = Modifier.size(140.dp),
        contentAlignment = Alignment.Center
    ) {
        when (phase) {
            NfcReadPhase.WAITING, NfcReadPhase.AUTHENTICATING, NfcReadPhase.READING -> {
                // speed is the wave cycle in milliseconds and shortens as the read advances: 2000
                // while waiting, 1500 while authenticating, 1200 while reading.
                val speed = when (phase) {
                    NfcReadPhase.AUTHENTICATING -> 1500
                    NfcReadPhase.READING -> 1200
                    else -> 2000
                }
                NfcIconWithWaves(speed = speed)
            }
            NfcReadPhase.SUCCESS -> {
                // SuccessCheckmark enters composition only when the phase becomes SUCCESS, so its
                // pop-in spring starts at that moment.
                SuccessCheckmark()
            }
            NfcReadPhase.ERROR -> {
                // Nothing shown
            }
        }
    }
}

// ── NFC Icon with Waves ──────────────────────────────────────────────
// Three rings around the NFC icon that grow and fade; speed is the cycle
// duration in milliseconds, each outer ring starting a little later.

@Composable
private fun NfcIconWithWaves(speed: Int) {
    // All six values share one infinite transition. Each ring's alpha and scale use the same
    // duration and delay, so a ring grows and fades in step.
    val transition = rememberInfiniteTransition(label = "nfc_waves")

    // Wave 1 (innermost)
    val wave1Alpha by transition.animateFloat(
        initialValue = 0.6f,
        targetValue = 0.1f,
        animationSpec = infiniteRepeatable(
            animation = tween(speed, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "w1a"
    )
    // Ring 1 grows from 80dp to 104dp (80 × 1.3) while fading from 0.6 to 0.1. Restart then snaps
    // it back to its start values.
    val wave1Scale by transition.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.3f,
        animationSpec = infiniteRepeatable(
            animation = tween(speed, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "w1s"
    )

    // Wave 2 (middle)
    val wave2Alpha by transition.animateFloat(
        initialValue = 0.4f,
        targetValue = 0.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(speed, delayMillis = 250, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "w2a"
    )
    // Ring 2 is delayed 250 ms and reaches 128dp (80 × 1.6), fading from 0.4 to 0.05.
    val wave2Scale by transition.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.6f,
        animationSpec = infiniteRepeatable(
            animation = tween(speed, delayMillis = 250, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "w2s"
    )

    // Wave 3 (outermost)
    val wave3Alpha by transition.animateFloat(
        initialValue = 0.25f,
        targetValue = 0.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(speed, delayMillis = 500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "w3a"
    )
    // Ring 3 reaches 152dp (80 × 1.9), wider than the 140dp box. scale is applied at draw time and
    // the box is not clipped, so the ring is drawn past the layout bounds.
    val wave3Scale by transition.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(speed, delayMillis = 500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "w3s"
    )

    Box(
        modifier = Modifier.size(140.dp),
        contentAlignment = Alignment.Center
    ) {
        // Rings are drawn from outermost to innermost, so the smaller rings and then the icon
        // paint on top.
        Box(
            modifier = Modifier
                .size(80.dp)
                .scale(wave3Scale)
                .alpha(wave3Alpha)
                .border(2.dp, ThemeManager.button1, CircleShape)
        )
        Box(
            modifier = Modifier
                .size(80.dp)
                .scale(wave2Scale)
                .alpha(wave2Alpha)
                .border(2.dp, ThemeManager.button1, CircleShape)
        )
        Box(
            modifier = Modifier
                .size(80.dp)
                .scale(wave1Scale)
                .alpha(wave1Alpha)
                .border(2.dp, ThemeManager.button1, CircleShape)
        )

        // NFC icon in center
        Icon(
            painter = painterResource(R.drawable.ic_nfc_reader),
            contentDescription = "NFC",
            modifier = Modifier.size(80.dp),
            tint = Color.Unspecified
        )
    }
}

// ── Success Checkmark ────────────────────────────────────────────────
// Green circle with a checkmark that springs in by scale.

@Composable
private fun SuccessCheckmark() {
    // The Animatable is remembered so its value survives recomposition. The Unit-keyed effect runs
    // once, so the pop-in plays once each time the checkmark enters composition.
    val scale = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        scale.animateTo(
            targetValue = 1f,
            animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f)
        )
    }

    // Scale is applied to the outer box, so the green circle and the check grow together from 0 to
    // full size.
    Box(
        modifier = Modifier
            .size(64.dp)
            .scale(scale.value),
        contentAlignment = Alignment.Center
    ) {
        // The circle uses a fixed green fill that does not come from ThemeManager, so it ignores
        // the theme.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(Color(0xFF34C759))
        )
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = "Success",
            tint = Color.White,
            modifier = Modifier.size(36.dp)
        )
    }
}

// ── Dot Progress Bar ─────────────────────────────────────────────────
// Row of ten dots: filled by progress, or a moving shimmer while indeterminate.
// When hidden, only reserves the row's height.

@Composable
private fun NfcDotProgressBar(
    progress: Float,
    isIndeterminate: Boolean = false,
    isVisible: Boolean = true
) {
    // When hidden, the bar still takes 12dp, the same as the dot size. This keeps the Cancel
    // button from jumping when the bar appears after WAITING.
    if (!isVisible) {
        Spacer(modifier = Modifier.height(12.dp))
        return
    }

    val dotCount = 10
    // The value is truncated and then clamped. For example, 0.37 gives 3.7, so 3 dots; 0.99 gives
    // 9; 1.2 gives 12, clamped to 10; a negative value gives 0.
    val filledDots = (dotCount * progress).toInt().coerceIn(0, dotCount)
    val dotSize = 12.dp
    val dotSpacing = 6.dp
    val activeColor = ThemeManager.button1
    val inactiveColor = Color.Gray.copy(alpha = 0.25f)

    // The shimmer transition exists only inside this branch, so it leaves composition when the bar
    // turns determinate.
    if (isIndeterminate) {
        val transition = rememberInfiniteTransition(label = "dots_shimmer")
        // The position runs from -1 to 12, past the indexes 0..9, so the bright peak enters off
        // the left end and leaves off the right end.
        val shimmerPosition by transition.animateFloat(
            initialValue = -1f,
            targetValue = 12f,
            animationSpec = infiniteRepeatable(
                animation = tween(1500, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "shimmer"
        )
        Row(horizontalArrangement = Arrangement.spacedBy(dotSpacing)) {
            // For example, with the shimmer at 4.5, dot 4 gets 1 − 0.5/3 ≈ 0.83 and dot 7 gets 1 −
            // 2.5/3 ≈ 0.17. Dot 8 would be negative and is clamped to the 0.15 floor.
            for (index in 0 until dotCount) {
                // Dots fade with their distance from the shimmer position
                val dotAlpha = (1f - abs(index - shimmerPosition) / 3f).coerceIn(0.15f, 1f)
                Box(
                    modifier = Modifier
                        .size(dotSize)
                        .clip(CircleShape)
                        .background(activeColor.copy(alpha = dotAlpha))
                )
            }
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(dotSpacing)) {
            // Dots whose index is below filledDots are active. With 3 filled, indexes 0, 1 and 2
            // use activeColor and the other seven stay grey.
            for (index in 0 until dotCount) {
                Box(
                    modifier = Modifier
                        .size(dotSize)
                        .clip(CircleShape)
                        .background(if (index < filledDots) activeColor else inactiveColor)
                )
            }
        }
    }
}

// ── Haptic ───────────────────────────────────────────────────────────

private fun triggerHaptic(context: Context, durationMs: Long) {
    // Any exception from looking up the service or from vibrating is swallowed, so a haptic
    // failure never interrupts the read flow.
    try {
        // From API 31 the vibrator comes from VibratorManager, and earlier levels use
        // VIBRATOR_SERVICE. A safe cast yields null when the service is missing, and the ?. calls
        // below then do nothing.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            manager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        // VibrationEffect.createOneShot needs API 26, so older devices fall back to vibrate(long).
        // Both use the caller's duration, and the newer call uses the default amplitude.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(durationMs)
        }
    } catch (e: Exception) {
        // Ignore failures
    }
}
