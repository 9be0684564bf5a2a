/*
 * Renders the interstitial shown before each verification feature: a step counter header, a
 * scrollable body with title, optional video and explanation, and a fixed bottom area with a
 * Continue button. The feature type string is derived once from featureStep and passed down to the
 * title, video and explanation helpers; each helper that needs a readable name maps the type again
 * through getFeatureDisplayName. instanceNumber becomes an ordinal word that prefixes the title,
 * and tapping Continue only calls onContinue, leaving navigation to the caller.
 */
package me.didit.sdk.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import android.net.Uri
import me.didit.sdk.R
import me.didit.sdk.core.state.FeatureTrackingState
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Feature transition screen shown between verification steps.
 *
 * Displays a transition message with the feature name and a Continue
 * button to proceed.
 */
@Composable
fun FeatureTransitionScreen(
    featureStep: SessionCurrentStep,
    instanceNumber: Int,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    onContinue: () -> Unit
) {
    // Keyed on featureStep, so the type lookup reruns only when a different step is passed, not on
    // every recomposition.
    val featureType = remember(featureStep) { FeatureTrackingState.getFeatureType(featureStep) }
    // For example, instanceNumber 2 gives the localized second-ordinal string, while 1 or 6 fall
    // through to the English suffix rule and give "1st" or "6th".
    val ordinalText = getOrdinalText(instanceNumber)

    // The header receives currentFeatureIndex + 1 because the index is zero-based: index 0 of 3
    // features shows step 1 of 3.
    ScreenContainer {
        // Header
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onClose = onClose
        )

        // weight(1f) makes this column take the height left over after the header and
        // BottomSection, so the Continue button stays visible while only this middle part scrolls;
        // scroll is applied before padding, so the padding scrolls with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = DiditDimensions.spacingLG)
                .padding(top = DiditDimensions.spacingMD),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG)
        ) {
            // Title section with feature name
            TitleSection(
                ordinalText = ordinalText,
                featureType = featureType
            )

            // Only the feature type changes the video asset.
            TransitionVideoPreview(featureType = featureType)

            // Explanation section
            ExplanationSection(featureType = featureType)
        }

        // Bottom section with icon, protection text, and continue button
        BottomSection(onContinue = onContinue)
    }
}

/**
 * Title section with ordinal, feature name, and description.
 */
@Composable
private fun TitleSection(
    ordinalText: String,
    featureType: String
) {
    // The display name is derived here from the raw type instead of being passed in, and it fills
    // both strings below.
    val featureDisplayName = getFeatureDisplayName(featureType)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
    ) {
        // Title with feature name using string interpolation
        val titleText = stringResource(R.string.feature_transition_title, ordinalText, featureDisplayName)
        // The title uses the primary colour and the description the secondary one, which sets the
        // visual hierarchy between them.
        Text(
            text = titleText,
            style = DiditTypography.title,
            color = ThemeManager.primary
        )

        // Description
        val descriptionText = stringResource(R.string.feature_transition_description, featureDisplayName)
        Text(
            text = descriptionText,
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}

/**
 * Explanation section with specific instructions for the feature.
 */
@Composable
private fun ExplanationSection(featureType: String) {
    val featureDisplayName = getFeatureDisplayName(featureType)
    val explanationText = stringResource(R.string.feature_transition_explanation, featureDisplayName)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // The icon has no content description because the caption next to it carries the meaning;
        // the 2dp top padding inside its 16dp box nudges the glyph down to line up with the first
        // line of text.
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .padding(top = 2.dp),
            tint = ThemeManager.surface1
        )
        Spacer(modifier = Modifier.width(DiditDimensions.spacingXS))
        Text(
            text = explanationText,
            style = DiditTypography.caption,
            color = ThemeManager.surface1
        )
    }
}

/**
 * Transition video shown before each feature; nothing is shown for features without a video.
 */
@Composable
private fun TransitionVideoPreview(featureType: String) {
    val context = LocalContext.current
    // Types not listed map to null and the elvis return exits early, so for "nfc" or "email" no
    // video view and no DisposableEffect are composed; "face", "faceMatch", "ageEstimation" and
    // "liveness" all share the same face scan clip.
    val rawResId = when (featureType) {
        "document" -> R.raw.doc_scan_animate
        "face",
        "faceMatch" -> R.raw.face_scan
        "ageEstimation" -> R.raw.face_scan
        "liveness" -> R.raw.face_scan
        "proofOfAddress" -> R.raw.poa_doc_scan
        else -> null
    } ?: return
    // The android.resource URI is built from the app package and the raw resource id, and it is
    // rebuilt only when the id changes.
    val videoUri = remember(rawResId) {
        Uri.parse("android.resource://${context.packageName}/$rawResId")
    }

    // The video view fills the width in a fixed 16:9 box, for example 320dp wide by 180dp high,
    // clipped to the theme's medium corner radius.
    AndroidView(
        factory = FeatureTransitionScreenTransitionVideoPreviewCreateVideoView(videoUri),
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
    )

    // Keyed on Unit, so the effect starts once when the preview enters composition and its dispose
    // step runs when the preview leaves it.
    DisposableEffect(Unit, FeatureTransitionScreenTransitionVideoPreviewDisposal)
}

/**
 * Bottom section with security info, continue button, and powered by footer.
 */
@Composable
private fun BottomSection(onContinue: () -> Unit) {
    // Padding is applied on every side, separating the separator, protection note, button and
    // footer from the screen edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ButtonSeparator()

        // Security icon and protection text
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The security icon is decorative, with the same 16dp size and surface1 tint as the
            // info icon in ExplanationSection.
            Icon(
                painter = painterResource(R.drawable.security_safe),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = ThemeManager.surface1
            )
            Spacer(modifier = Modifier.width(DiditDimensions.spacingXS))
            Text(
                text = stringResource(R.string.document_info_protection),
                style = DiditTypography.caption,
                color = ThemeManager.surface1
            )
        }

        // Continue button
        PrimaryButton(
            text = stringResource(R.string.feature_transition_continue),
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth()
        )

        // Powered by footer
        PoweredByView()
    }
}

/**
 * Generates ordinal text for feature instances (e.g., "1st", "2nd", "3rd", "4th").
 */
@Composable
private fun getOrdinalText(instanceNumber: Int): String {
    // Only instance numbers 2 through 5 use localized ordinal strings; every other value,
    // including 1, is built with an English suffix.
    return when (instanceNumber) {
        2 -> stringResource(R.string.feature_transition_ordinal_2)
        3 -> stringResource(R.string.feature_transition_ordinal_3)
        4 -> stringResource(R.string.feature_transition_ordinal_4)
        5 -> stringResource(R.string.feature_transition_ordinal_5)
        else -> {
            // Other numbers use a generic English ordinal suffix
            val suffix = when {
                // The teens are checked first so that 11, 12 and 13, as well as 111 or 112, get
                // "th" instead of "st", "nd" or "rd".
                instanceNumber % 100 in 11..13 -> "th"
                // For example, 21 gives "21st" and 101 gives "101st"; zero reaches the else branch
                // and gives "0th".
                instanceNumber % 10 == 1 -> "st"
                instanceNumber % 10 == 2 -> "nd"
                instanceNumber % 10 == 3 -> "rd"
                else -> "th"
            }
            "$instanceNumber$suffix"
        }
    }
}

/**
 * Gets the user-friendly display name for a feature type.
 * Unknown types are shown with their first letter capitalized.
 */
@Composable
private fun getFeatureDisplayName(featureType: String): String {
    // "ageEstimation", "face" and "liveness" all show the same face verification name; an unlisted
    // type keeps its own spelling with only the first character uppercased, so "selfie" becomes
    // "Selfie".
    val displayName = when (featureType) {
        "document" -> stringResource(R.string.feature_id_verification)
        "faceMatch" -> stringResource(R.string.feature_face_match)
        "proofOfAddress" -> stringResource(R.string.feature_proof_of_address)
        "questionnaire" -> stringResource(R.string.feature_questionnaire)
        "nfc" -> stringResource(R.string.feature_nfc)
        "email" -> stringResource(R.string.feature_email_verification)
        "phone" -> stringResource(R.string.feature_phone_verification)
        "ageEstimation" -> stringResource(R.string.feature_face_verification)
        "face", "liveness" -> stringResource(R.string.feature_face_verification)
        else -> featureType.replaceFirstChar { it.uppercase() }
    }
    return displayName
}
