/*
 * Draws the KYB processing screen as static Compose UI: a step header, a large spinner, a title
 * and description from string resources, one company check row, and the powered-by footer at the
 * bottom. Nothing here reads or changes state, so the screen only shows that work is in progress
 * and never moves on by itself. Leaving it goes through onClose in the header or through whatever
 * stops composing this screen. Colours, sizes and text styles are read directly from ThemeManager,
 * DiditDimensions and DiditTypography each time the screen is composed.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * currentStep and totalSteps go straight to FeatureStepsHeader, and onClose defaults to null and
 * is passed on unchanged, so the header decides what a missing close handler means.
 */
@Composable
fun ProcessingScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null
) {
    val dimensions = DiditDimensions

    // The horizontal spacingXL padding applies to every child, so the header, the content and the
    // footer all share the same side margins.
    ScreenContainer(modifier = Modifier.fillMaxSize().padding(horizontal = dimensions.spacingXL)) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onClose = onClose
        )

        Spacer(modifier = Modifier.height(dimensions.spacingXXXL))

        // Main content
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(dimensions.spacingLG)
        ) {
            // Progress icon
            CircularProgressIndicator(
                modifier = Modifier.size(dimensions.iconHuge),
                color = ThemeManager.panel,
                strokeWidth = dimensions.spacingXXS
            )

            // Title
            Text(
                text = stringResource(R.string.kyb_processing_title),
                style = DiditTypography.title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center
            )

            // Description
            Text(
                text = stringResource(R.string.kyb_processing_description),
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center
            )

            // This gap adds to the spacingLG that spacedBy already puts between children, so the
            // check row sits spacingLG + spacingXL + spacingLG below the description.
            Spacer(modifier = Modifier.height(dimensions.spacingXL))

            // Verification checks
            VerificationCheckItem(
                text = stringResource(R.string.kyb_processing_check_company),
                isChecking = true
            )
        }

        // Pushes the footer to the bottom
        Spacer(modifier = Modifier.weight(1f))

        PoweredByView(modifier = Modifier.fillMaxWidth())

        // Keeps a spacingLG gap between the footer and the bottom edge of the container.
        Spacer(modifier = Modifier.height(dimensions.spacingLG))
    }
}

/**
 * Verification check item: a spinner while checking, followed by the label.
 */
@Composable
private fun VerificationCheckItem(text: String, isChecking: Boolean) {
    val dimensions = DiditDimensions

    // spacedBy only adds space between children that are present, so when isChecking is false the
    // label starts at the row's left edge, with no gap or placeholder where the spinner would be.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = dimensions.spacingXS),
        horizontalArrangement = Arrangement.spacedBy(dimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Loading indicator
        if (isChecking) {
            // Uses the same panel colour and stroke width as the large spinner, only at iconSmall
            // size.
            CircularProgressIndicator(
                modifier = Modifier.size(dimensions.iconSmall),
                color = ThemeManager.panel,
                strokeWidth = dimensions.spacingXXS
            )
        }

        Text(
            text = text,
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}
