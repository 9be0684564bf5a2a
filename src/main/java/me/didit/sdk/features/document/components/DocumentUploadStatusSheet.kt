/*
 * Shows a bottom sheet over a dimmed backdrop that reports the result of a document upload,
 * picking its content from the current UploadStatusState. The public composable animates in
 * whenever the state is anything but Idle and hands each state to one private content composable.
 * Results go back to the caller in two ways. Buttons fire onRetry or onScanBack when tapped.
 * onComplete and onAdvanced fire on their own after a short delay, driven by LaunchedEffect timers
 * keyed on each state's payload. The two error states share one layout: a red badge, the side
 * label, a message and a rescan button whose text depends on the side.
 */
package me.didit.sdk.features.document.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.foundation.interaction.MutableInteractionSource
import kotlinx.coroutines.delay
import me.didit.sdk.R
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditIcons
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The sheet keeps no state of its own, so the caller owns the upload state and must move it on
 * after each callback. Callers that never reach the Advanced state can leave onAdvanced at its
 * default. side only affects the error layouts, where it sets the headline and the retry button
 * text.
 */
@Composable
internal fun DocumentUploadStatusSheet(
    state: UploadStatusState,
    side: DocumentSide,
    onRetry: () -> Unit,
    onScanBack: () -> Unit,
    onComplete: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit = DocumentUploadStatusSheetIgnoreAdvanced,
    modifier: Modifier = Modifier
) {
    // Visibility is the only place Idle matters: any other state slides the sheet up and fades it
    // in. Returning to Idle plays the exit animation. The backdrop inside uses indication = null,
    // so taps that it swallows show no ripple.
    AnimatedVisibility(
        visible = state != UploadStatusState.Idle,
        modifier = modifier,
        enter = fadeIn() + slideInVertically(initialOffsetY = DocumentUploadStatusSheetSlideInOffset),
        exit = fadeOut() + slideOutVertically(targetOffsetY = DocumentUploadStatusSheetSlideOutOffset)
    ) {
        // Dimmed backdrop that swallows taps so the content behind cannot be used
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.8f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = DocumentUploadStatusSheetSwallowBackdropTap
                )
        ) {
            // The modifier order matters here. clip comes before background so the fill takes the
            // rounded top corners. navigationBarsPadding keeps the buttons above the system
            // navigation bar. The last padding insets content inside the coloured area rather than
            // around it.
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
                // Each state maps to exactly one content block. Idle draws nothing inside the
                // panel, and Uploading and Processing differ only in their caption.
                when (state) {
                    is UploadStatusState.Idle -> {}

                    is UploadStatusState.Uploading -> LoadingContent(
                        text = stringResource(R.string.upload_uploading)
                    )

                    is UploadStatusState.Processing -> LoadingContent(
                        text = stringResource(R.string.upload_processing)
                    )

                    is UploadStatusState.Success -> SuccessContent(state.response, onComplete)

                    is UploadStatusState.Advanced -> AdvancedContent(
                        nextStep = state.nextStep,
                        onAdvanced = onAdvanced
                    )

                    is UploadStatusState.NeedBack -> NeedBackContent(onScanBack)

                    is UploadStatusState.Error -> ErrorContent(
                        message = state.message,
                        side = side,
                        onRetry = onRetry
                    )

                    is UploadStatusState.DocumentNotAllowedError -> DocumentNotAllowedContent(
                        message = state.message,
                        documentType = state.documentType,
                        countryCode = state.countryCode,
                        side = side,
                        onRetry = onRetry
                    )
                }
            }
        }
    }
}

/**
 * Shared spinner-plus-caption layout, used directly for Uploading and Processing and, through
 * AdvancedContent, while an Advanced step waits to be handed on.
 */
@Composable
private fun LoadingContent(text: String) {
    Column(
        modifier = Modifier
            .padding(vertical = DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = ThemeManager.button1,
            strokeWidth = 4.dp
        )

        Text(
            text = text,
            style = DiditTypography.body,
            color = Color.White
        )
    }
}

/**
 * Confirms success and then forwards the response without any user input. It therefore has no
 * button.
 */
@Composable
private fun SuccessContent(
    response: NextStepResponse,
    onComplete: (NextStepResponse) -> Unit
) {
    // The timer is keyed on response, so a new response object restarts the 1500 ms wait. If the
    // state changes before the wait ends, this composable leaves composition and the coroutine is
    // cancelled, so onComplete is not called. For example, a Success at t = 0 that stays shown
    // calls onComplete once, at about t = 1.5 s.
    LaunchedEffect(response) {
        delay(1500)
        onComplete(response)
    }

    Column(
        modifier = Modifier
            .padding(vertical = DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(ThemeManager.button1),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = DiditIcons.check,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Color.White
            )
        }

        Text(
            text = stringResource(R.string.upload_document_verified),
            style = DiditTypography.headline,
            color = Color.White
        )

        Text(
            text = stringResource(R.string.upload_continuing_automatically),
            style = DiditTypography.caption,
            color = Color.White.copy(alpha = 0.7f)
        )
    }
}

/**
 * Shows the same Processing spinner as LoadingContent while it waits to pass the next session step
 * to the caller.
 */
@Composable
private fun AdvancedContent(
    nextStep: SessionCurrentStep,
    onAdvanced: (SessionCurrentStep) -> Unit
) {
    // Same pattern as SuccessContent but shorter. After 500 ms with the same nextStep still shown,
    // onAdvanced receives it once. A different nextStep restarts the wait, and leaving this state
    // cancels it.
    LaunchedEffect(nextStep) {
        delay(500)
        onAdvanced(nextStep)
    }

    LoadingContent(
        text = stringResource(R.string.upload_processing)
    )
}

/**
 * Generic failure view for either side of the document. The caller's side decides the headline and
 * the button caption, and the button always calls onRetry.
 */
@Composable
private fun ErrorContent(
    message: String,
    side: DocumentSide,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier
            .padding(vertical = DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color.Red.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = DiditIcons.error,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color.Red
            )
        }

        Text(
            text = side.label,
            style = DiditTypography.headline,
            color = Color.White
        )

        // A blank message from the server is replaced by the localized unknown-error string, so
        // the body text is never empty. A non-empty message is shown as given, centred.
        Text(
            text = message.ifEmpty { stringResource(R.string.upload_error_unknown) },
            style = DiditTypography.body,
            color = Color.White.copy(alpha = 0.7f),
            textAlign = TextAlign.Center
        )

        // The extra spacer is added on top of the column's spacedBy gap, which separates the
        // button further from the text above it.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        // Only the label changes with side. FRONT reads as scan the front and BACK as scan the
        // back, and both still call the same onRetry.
        val buttonText = when (side) {
            DocumentSide.FRONT -> stringResource(R.string.upload_scan_the_front)
            DocumentSide.BACK -> stringResource(R.string.upload_scan_the_back)
        }

        PrimaryButton(
            text = buttonText,
            onClick = onRetry
        )
    }
}

/**
 * Shown when the front side was accepted and the back side is still needed. It reuses the success
 * check badge but, unlike SuccessContent, waits for the user to tap the button that calls
 * onScanBack.
 */
@Composable
private fun NeedBackContent(onScanBack: () -> Unit) {
    Column(
        modifier = Modifier
            .padding(vertical = DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(ThemeManager.button1),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = DiditIcons.check,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Color.White
            )
        }

        Text(
            text = stringResource(R.string.upload_front_side_verified),
            style = DiditTypography.headline,
            color = Color.White
        )

        Text(
            text = stringResource(R.string.upload_scan_back_side),
            style = DiditTypography.body,
            color = Color.White.copy(alpha = 0.7f),
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        PrimaryButton(
            text = stringResource(R.string.upload_scan_back),
            onClick = onScanBack
        )
    }
}

/**
 * Variant of ErrorContent for a document type that is not accepted. It adds a chip showing the
 * country flag and the document type, so the user can see which document was rejected. Unlike
 * ErrorContent, it shows message exactly as given, with no fallback when it is empty.
 */
@Composable
private fun DocumentNotAllowedContent(
    message: String,
    documentType: String,
    countryCode: String,
    side: DocumentSide,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier
            .padding(vertical = DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color.Red.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = DiditIcons.error,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color.Red
            )
        }

        Text(
            text = side.label,
            style = DiditTypography.headline,
            color = Color.White
        )

        // A rounded, translucent chip that puts the flag and the document type side by side,
        // spaced spacingSM apart and centred vertically.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.1f))
                .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RemoteFlagView(
                countryCode = countryCode.lowercase(),
                modifier = Modifier.size(20.dp)
            )

            // documentType is shown as received, with no lookup into string resources.
            Text(
                text = documentType,
                style = DiditTypography.caption,
                color = Color.White
            )
        }

        // Not passed through ifEmpty, so an empty message here leaves a blank line rather than the
        // unknown-error text.
        Text(
            text = message,
            style = DiditTypography.body,
            color = Color.White.copy(alpha = 0.7f),
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        // Same side-to-label choice as in ErrorContent, so both error views offer identical retry
        // wording for a given side.
        val buttonText = when (side) {
            DocumentSide.FRONT -> stringResource(R.string.upload_scan_the_front)
            DocumentSide.BACK -> stringResource(R.string.upload_scan_the_back)
        }

        PrimaryButton(
            text = buttonText,
            onClick = onRetry
        )
    }
}
