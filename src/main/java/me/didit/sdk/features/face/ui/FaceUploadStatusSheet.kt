/*
 * Renders a full-screen overlay with a bottom sheet that reflects a FaceUploadState, hidden while
 * the state is Idle. FaceUploadStatusSheet picks a content block per state. Uploading and
 * Processing show a spinner. Success shows a check mark and calls onContinue after a delay. An
 * Error that forbids retry but carries a next step shows a spinner and calls onAdvanced after a
 * shorter delay. Any other Error shows a message with one button that calls onRetry or onDismiss.
 * The caller owns the state; the sheet only reports user actions and timer results through the
 * callbacks.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import me.didit.sdk.R
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Bottom sheet that displays upload status with auto-advance on success.
 */
@Composable
internal fun FaceUploadStatusSheet(
    state: FaceUploadState,
    onRetry: () -> Unit,
    onContinue: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit = FaceUploadStatusSheetDefaultOnAdvanced,
    onDismiss: () -> Unit
) {
    // The sheet is visible for every state except Idle, so setting the state back to Idle plays
    // the fade-and-slide exit animation.
    AnimatedVisibility(
        visible = state != FaceUploadState.Idle,
        enter = fadeIn() + slideInVertically(initialOffsetY = FaceUploadStatusSheetEnterOffset),
        exit = fadeOut() + slideOutVertically(targetOffsetY = FaceUploadStatusSheetExitOffset)
    ) {
        // The remembered interaction source keeps one instance across recompositions. With a null
        // indication, taps on the scrim show no ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.8f))
                // Swallows taps so they don't reach the content behind the sheet
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = FaceUploadStatusSheetSwallowClick
                )
        ) {
            // The clip comes before the background so the fill is drawn inside the rounded top
            // corners. navigationBarsPadding keeps the content above the system navigation bar
            // before the inner padding is added.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                    .background(Color(0xFF2C2C2E).copy(alpha = 0.98f))
                    .navigationBarsPadding()
                    .padding(DiditDimensions.spacingXL),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Both the Idle branch and the else branch render nothing. The else branch catches
                // any FaceUploadState subtype not listed here.
                when (state) {
                    is FaceUploadState.Idle -> {}
                    
                    is FaceUploadState.Uploading -> {
                        LoadingContent(text = stringResource(R.string.face_upload_uploading))
                    }
                    
                    is FaceUploadState.Processing -> {
                        LoadingContent(text = stringResource(R.string.face_upload_processing))
                    }
                    
                    is FaceUploadState.Success -> {
                        SuccessContent(
                            response = state.response,
                            onContinue = onContinue
                        )
                    }
                    
                    is FaceUploadState.Error -> {
                        // Retry takes priority over advancing. For example, canRetry=false with a
                        // nextStep leads to AdvancedContent. canRetry=true with a nextStep leads
                        // to ErrorContent with retry. canRetry=false with no nextStep leads to
                        // ErrorContent with dismiss.
                        if (!state.canRetry && state.nextStep != null) {
                            // Case 2: Advanced to Next Step
                            AdvancedContent(
                                nextStep = state.nextStep,
                                onAdvanced = onAdvanced
                            )
                        } else {
                            // Case 1: Retry or dismiss
                            ErrorContent(
                                message = state.message,
                                canRetry = state.canRetry,
                                onRetry = onRetry,
                                onDismiss = onDismiss
                            )
                        }
                    }
                    
                    else -> {}
                }
            }
        }
    }
}

/**
 * Shared by the Uploading and Processing states and by AdvancedContent, so all three look
 * identical apart from the text.
 */
@Composable
private fun LoadingContent(text: String) {
    Column(
        modifier = Modifier.padding(vertical = DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG)
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = ThemeManager.button1,
            strokeWidth = 4.dp
        )
        Text(
            text = text,
            color = Color.White,
            style = DiditTypography.body
        )
    }
}

@Composable
private fun SuccessContent(
    response: NextStepResponse,
    onContinue: (NextStepResponse) -> Unit
) {
    // Keyed on response, so the 1500 ms timer runs once per distinct response and restarts if a
    // new response arrives. If the state changes first, the sheet leaves composition and the
    // coroutine is cancelled, so onContinue is not called.
    LaunchedEffect(response) {
        delay(1500)
        onContinue(response)
    }

    Column(
        modifier = Modifier.padding(vertical = DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG)
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(ThemeManager.button1),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Color.White
            )
        }
        Text(
            text = stringResource(R.string.face_upload_success),
            color = Color.White,
            style = DiditTypography.headline
        )
        Text(
            text = stringResource(R.string.upload_continuing_automatically),
            color = Color.White.copy(alpha = 0.7f),
            style = DiditTypography.caption
        )
    }
}

@Composable
private fun AdvancedContent(
    nextStep: SessionCurrentStep,
    onAdvanced: (SessionCurrentStep) -> Unit
) {
    // Works the same way as the success timer, but with a 500 ms delay. onAdvanced fires only if
    // this content is still composed when the delay ends.
    LaunchedEffect(nextStep) {
        delay(500)
        onAdvanced(nextStep)
    }

    // Shows the processing spinner during the short wait, so an error that leads to a next step
    // looks like ongoing processing rather than a failure.
    LoadingContent(text = stringResource(R.string.face_upload_processing))
}

@Composable
private fun ErrorContent(
    message: String,
    canRetry: Boolean,
    onRetry: () -> Unit,
    onDismiss: () -> Unit
) {
    Column(
        modifier = Modifier.padding(vertical = DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG)
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color.Red.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "↻", // Reload symbol
                color = Color.Red,
                style = DiditTypography.title
            )
        }

        // Only a zero-length message falls back to the generic error string. A message made only
        // of whitespace is still shown as is.
        val displayMessage = if (message.isEmpty()) {
            stringResource(R.string.face_upload_error)
        } else {
            message
        }
        
        Text(
            text = displayMessage,
            color = Color.White.copy(alpha = 0.7f),
            textAlign = TextAlign.Center,
            style = DiditTypography.body
        )

        // canRetry decides only which callback the single button invokes. When it is true the
        // button calls onRetry; when it is false the button calls onDismiss.
        if (canRetry) {
            PrimaryButton(
                text = stringResource(R.string.face_upload_retry),
                onClick = onRetry
            )
        } else {
            PrimaryButton(
                text = stringResource(R.string.face_upload_retry),
                onClick = onDismiss
            )
        }
    }
}
