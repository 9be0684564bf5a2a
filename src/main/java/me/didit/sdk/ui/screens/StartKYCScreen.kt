/*
 * Jetpack Compose start screen of a verification flow, built from a title block, a scrollable list
 * of the flow's feature steps and a bottom block with the continue button, legal consent links and
 * branding. StartKYCScreen works out once whether the session is KYB from the feature list and
 * hands that flag to TitleSection, which picks the title and subtitle strings from it. Pressing
 * continue first logs a button event through EventService and then calls the caller's onContinue.
 * The close icon is drawn over the whole layout, and only when an onClose callback is passed.
 */
package me.didit.sdk.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.FeatureStepsList
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Start screen for KYC/KYB flow
 *
 * Displays:
 * - Header with app logo, title and subtitle
 * - Feature steps list showing verification process
 * - Continue button
 * - Legal consent text
 * - "Powered by" branding
 * - Optional close button in the top end corner
 */
@Composable
internal fun StartKYCScreen(
    features: List<FeatureType>,
    currentFeatureIndex: Int,
    onContinue: () -> Unit,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The outer Box lets the close icon sit on top of the column at the top end corner without
    // taking up any space in the column's layout.
    ScreenContainer(modifier = modifier) {
        Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // Title section
            val isKybSession = features.any { it.isKybRelated }
            // The session counts as KYB if even one feature is KYB related. For example, one KYB
            // feature among three KYC features still switches the texts to their KYB variants.
            TitleSection(isKybSession = isKybSession)

            // Feature steps in middle
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // The weighted Box takes all the height left between the title and the bottom
                // section. This inner column scrolls when the step list is taller than that space,
                // while a short list stays centered.
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

                    // currentFeatureIndex is passed through unchanged, and its range is not
                    // checked here.
                    FeatureStepsList(
                        features = features,
                        currentIndex = currentFeatureIndex
                    )

                    Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
                }
            }

            // Bottom section
            BottomSection(onContinue = onContinue)
        }

        // With a null onClose no icon is composed, so this screen offers no way to dismiss itself.
        if (onClose != null) {
            // Modifier order matters here. The first padding places the icon, size sets a 32dp
            // touch area that clickable covers in full, and the inner 6dp padding shrinks the
            // drawn glyph to 20dp (32 - 2 × 6).
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(R.string.common_close),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = DiditDimensions.spacingLG, end = DiditDimensions.spacingLG)
                    .size(32.dp)
                    .clickable { onClose() }
                    .padding(6.dp),
                tint = ThemeManager.primary
            )
        }
        }
    }
}

@Composable
private fun TitleSection(isKybSession: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(top = DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppLogo(height = DiditDimensions.logoHeightLarge)

        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        val appName = ThemeManager.appName
        // A white-label app name overrides the title for both KYC and KYB sessions, but the
        // subtitle below still follows isKybSession.
        val titleText = if (appName != null) {
            stringResource(R.string.start_title_whitelabel, appName)
        } else {
            stringResource(
                if (isKybSession) R.string.start_title_kyb else R.string.start_title
            )
        }

        Text(
            text = titleText,
            style = DiditTypography.title,
            color = ThemeManager.primary,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        Text(
            text = stringResource(
                if (isKybSession) R.string.start_subtitle_kyb else R.string.start_subtitle
            ),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun BottomSection(onContinue: () -> Unit) {
    // spacedBy puts spacingMD between the button, the consent text and the branding. The continue
    // click records the event before calling onContinue, so the log is written even if navigation
    // then leaves this screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(bottom = DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Continue button
        PrimaryButton(
            text = stringResource(R.string.start_continue),
            onClick = {
                EventService.buttonClicked(SessionEventComponent.PRIMARY_BUTTON, SessionEventStep.START_KYC, "Continue")
                onContinue()
            }
        )

        // Legal consent text
        StartLegalConsentText()

        // Powered by
        PoweredByView()
    }
}

@Composable
private fun StartLegalConsentText() {
    val context = LocalContext.current
    // The privacy link uses the theme's URL when one is set and falls back to a built-in address
    // otherwise. The terms link below always uses its own fixed address.
    val privacyPolicyUrl = ThemeManager.privacyPolicyUrl
        ?: "https://examplevendor.example/terms/verification-privacy-notice"

    // The sentence is built from five pieces: prefix, terms link, middle text, privacy link and
    // suffix. Only the two link pieces carry a "url" annotation and the button colour, and the
    // spaces are added here rather than in the string resources.
    val annotatedString = buildAnnotatedString {
        // Prefix text
        withStyle(style = SpanStyle(color = ThemeManager.surface1)) {
            append(stringResource(R.string.start_legal_prefix))
            append(" ")
        }

        pushStringAnnotation(tag = "url", annotation = "https://examplevendor.example/terms/identity-verification")
        withStyle(style = SpanStyle(color = ThemeManager.button1)) {
            append(stringResource(R.string.start_legal_terms_link))
        }
        // pop closes the annotation, so the middle text that follows does not also open the terms
        // URL when tapped.
        pop()

        withStyle(style = SpanStyle(color = ThemeManager.surface1)) {
            // The middle string is formatted with the theme's app name, or with a fixed default
            // name when none is set.
            append(stringResource(R.string.start_legal_middle, ThemeManager.appName ?: "ExampleVendor"))
            append(" ")
        }

        pushStringAnnotation(tag = "url", annotation = privacyPolicyUrl)
        withStyle(style = SpanStyle(color = ThemeManager.button1)) {
            append(stringResource(R.string.start_legal_privacy_link))
        }
        // Closing this annotation keeps the suffix text from being treated as part of the privacy
        // link.
        pop()

        withStyle(style = SpanStyle(color = ThemeManager.surface1)) {
            append(" ")
            append(stringResource(R.string.start_legal_suffix))
        }
    }

    // onClick looks up "url" annotations at the tapped character offset. Tapping plain text finds
    // none and does nothing, while tapping a link takes its first match.
    ClickableText(
        text = annotatedString,
        onClick = { offset ->
            annotatedString.getStringAnnotations(tag = "url", start = offset, end = offset)
                .firstOrNull()?.let { annotation ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item))
                    // The URL is opened with a generic ACTION_VIEW intent from the composition's
                    // context, so the system chooses which app handles it.
                    context.startActivity(intent)
                }
        },
        style = DiditTypography.smallCaption.copy(fontSize = 10.sp, lineHeight = 14.sp),
        modifier = Modifier.fillMaxWidth()
    )
}
