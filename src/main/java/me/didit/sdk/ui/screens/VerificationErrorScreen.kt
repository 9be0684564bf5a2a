/*
 * Shows the verification flow's error state, built from an ErrorConfig and two callbacks.
 * VerificationErrorScreen stacks three parts in ScreenContainer: a logo, a weighted middle area
 * with the error indicator, and a bottom section with the buttons and footer. The screen holds no
 * state of its own. Both callbacks pass straight through to the buttons, and config.isRetryable
 * alone decides whether a retry is offered.
 */
package me.didit.sdk.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.flow.ErrorConfig
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Error Screen
 *
 * Layout:
 * - Red X scan frame
 * - Error title (theme primary)
 * - Error description (theme secondary)
 * - Optional retry button (if isRetryable)
 * - Cancel button
 * - Powered by Didit footer
 */
@Composable
fun VerificationErrorScreen(
    errorConfig: ErrorConfig,
    onRetry: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The logo and bottom section take their natural height. The weighted Box below takes all the
    // height that is left, so the indicator sits centred in that gap and the buttons stay pinned
    // at the bottom.
    ScreenContainer(modifier = modifier) {
        // Logo at top
        AppLogo(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = DiditDimensions.spacingXL),
            height = DiditDimensions.logoHeightLarge,
        )

        // Error indicator content centered
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            ErrorIndicator(config = errorConfig)
        }

        // Bottom section with button and footer
        BottomSection(
            config = errorConfig,
            onRetry = onRetry,
            onExit = onExit,
        )
    }
}

/**
 * Stacks the icon, title and description with an XL gap between each. The title and description
 * text come straight from the config and are centred, so long messages wrap symmetrically.
 */
@Composable
private fun ErrorIndicator(config: ErrorConfig) {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Red scan frame with X
        ScanFrameWithErrorIcon()

        // Error title
        Text(
            text = config.title,
            color = ThemeManager.primary,
            textAlign = TextAlign.Center,
            style = DiditTypography.title,
        )

        // Error description
        Text(
            text = config.description,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
            style = DiditTypography.body,
            modifier = Modifier.padding(horizontal = DiditDimensions.spacingMD),
        )
    }
}

@Composable
private fun ScanFrameWithErrorIcon() {
    // Read once so the frame and the X share the same colour. It comes from the fixed DiditColors
    // palette rather than the ThemeManager colours used for the text.
    val errorColor = DiditColors.error
    // The X is drawn at 50 dp, half the 100 dp frame, and centred over it. Only the X has a
    // contentDescription, so accessibility services announce one "Error" and skip the frame.
    Box(
        modifier = Modifier.size(100.dp),
        contentAlignment = Alignment.Center
    ) {
        // Scan frame drawable tinted red
        androidx.compose.material3.Icon(
            painter = androidx.compose.ui.res.painterResource(R.drawable.ic_scan_frame),
            contentDescription = null,
            modifier = Modifier.size(100.dp),
            tint = errorColor,
        )
        // Red X in center
        androidx.compose.material3.Icon(
            painter = androidx.compose.ui.res.painterResource(R.drawable.ic_close),
            contentDescription = "Error",
            modifier = Modifier.size(50.dp),
            tint = errorColor,
        )
    }
}

@Composable
private fun BottomSection(
    config: ErrorConfig,
    onRetry: () -> Unit,
    onExit: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(bottom = DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Retry button (only if retryable)
        if (config.isRetryable) {
            // When isRetryable is false this button is not composed, so onRetry can never fire and
            // Cancel becomes the first item in the column.
            PrimaryButton("Try Again", onClick = onRetry)
        }

        // Cancel button
        SecondaryButton("Cancel", onClick = onExit)

        // The spacedBy gap also applies on both sides of this Spacer. The footer therefore sits MD
        // + SM + MD below Cancel, not just SM.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        PoweredByView()
    }
}
