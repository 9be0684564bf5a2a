/*
 * Shows the screen that tells the user their verification must be resubmitted and lists the
 * reasons for it. ResubmitInfoScreen reads the resubmitReasons map from DiditSdk.sessionStepData
 * when it composes. It sorts the entries by key and turns each one into a (key, feature, reason)
 * triple. ReasonsCard draws one ReasonRow per triple, with dividers between rows. Each row turns
 * the feature into a FeatureType label and the reason code into a localized string from
 * reasonCodeResources, and falls back to a humanized form of the raw text when neither matches.
 * The continue button only invokes the caller's onContinue, and the screen keeps no state of its
 * own.
 */
package me.didit.sdk.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Resubmit reason code → string resource mapping.
 */
private val reasonCodeResources: Map<String, Int> = mapOf(
    "ADDRESS_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_address_mismatch_with_provided,
    "AGE_BELOW_MINIMUM" to R.string.resubmit_reason_age_below_minimum,
    "AGE_NOT_DETECTED" to R.string.resubmit_reason_age_not_detected,
    "AGE_VERIFICATION_FAILED" to R.string.resubmit_reason_age_verification_failed,
    "AML_CHECK_FAILED" to R.string.resubmit_reason_aml_check_failed,
    "BARCODE_NOT_DETECTED" to R.string.resubmit_reason_barcode_not_detected,
    "BARCODE_VALIDATION_FAILED" to R.string.resubmit_reason_barcode_validation_failed,
    "BLACKLISTED" to R.string.resubmit_reason_blacklisted,
    "BREACHED_EMAIL_DETECTED" to R.string.resubmit_reason_breached_email_detected,
    "COULD_NOT_DETECT_DOCUMENT_TYPE" to R.string.resubmit_reason_could_not_detect_document_type,
    "COULD_NOT_PERFORM_AML_SCREENING" to R.string.resubmit_reason_could_not_perform_aml_screening,
    "COULD_NOT_PERFORM_DATABASE_VALIDATION" to R.string.resubmit_reason_could_not_perform_database_validation,
    "COULD_NOT_RECOGNIZE_DOCUMENT" to R.string.resubmit_reason_could_not_recognize_document,
    "COUNTRY_FROM_DOCUMENT_DOES_NOT_MATCH_COUNTRY_FROM_IP" to R.string.resubmit_reason_country_from_document_does_not_match_country_from_ip,
    "COUNTRY_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_country_mismatch_with_provided,
    "CUSTOM_STATUS_RULE_TRIGGERED" to R.string.resubmit_reason_custom_status_rule_triggered,
    "DATABASE_VALIDATION_FAILED" to R.string.resubmit_reason_database_validation_failed,
    "DATABASE_VALIDATION_NO_MATCH" to R.string.resubmit_reason_database_validation_no_match,
    "DATABASE_VALIDATION_PARTIAL_MATCH" to R.string.resubmit_reason_database_validation_partial_match,
    "DATA_INCONSISTENT" to R.string.resubmit_reason_data_inconsistent,
    "DATE_OF_BIRTH_NOT_DETECTED" to R.string.resubmit_reason_date_of_birth_not_detected,
    "DEFAULT" to R.string.resubmit_reason_default,
    "DISPOSABLE_EMAIL_DETECTED" to R.string.resubmit_reason_disposable_email_detected,
    "DISPOSABLE_NUMBER_DETECTED" to R.string.resubmit_reason_disposable_number_detected,
    "DOB_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_dob_mismatch_with_provided,
    "DOCUMENT_COUNTRY_NOT_ALLOWED" to R.string.resubmit_reason_document_country_not_allowed,
    "DOCUMENT_EXPIRED" to R.string.resubmit_reason_document_expired,
    "DOCUMENT_METADATA_MISMATCH" to R.string.resubmit_reason_document_metadata_mismatch,
    "DOCUMENT_NAME_DIFFERENT_FROM_OTHER_APPROVED_DOCUMENTS" to R.string.resubmit_reason_document_name_different_from_other_approved_documents,
    "DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION" to R.string.resubmit_reason_document_not_supported_for_application,
    "DOCUMENT_NUMBER_NOT_DETECTED" to R.string.resubmit_reason_document_number_not_detected,
    "DOCUMENT_SIDES_MISMATCH" to R.string.resubmit_reason_document_sides_mismatch,
    "EXPIRATION_DATE_NOT_DETECTED" to R.string.resubmit_reason_expiration_date_not_detected,
    "FRONT_SIDE_UPLOADED_WHEN_BACK_EXPECTED" to R.string.resubmit_reason_front_side_uploaded_when_back_expected,
    "FULL_NAME_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_full_name_mismatch_with_provided,
    "FUTURE_ISSUE_DATE" to R.string.resubmit_reason_future_issue_date,
    "GENDER_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_gender_mismatch_with_provided,
    "HIGH_FACE_LUMINANCE" to R.string.resubmit_reason_high_face_luminance,
    "HIGH_FACE_OCCLUSION" to R.string.resubmit_reason_high_face_occlusion,
    "IDENTIFICATION_NUMBER_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_identification_number_mismatch_with_provided,
    "INVALID_DATE" to R.string.resubmit_reason_invalid_date,
    "INVALID_DOCUMENT_TYPE" to R.string.resubmit_reason_invalid_document_type,
    "LOW_FACE_LUMINANCE" to R.string.resubmit_reason_low_face_luminance,
    "LOW_FACE_MATCH_SIMILARITY" to R.string.resubmit_reason_low_face_match_similarity,
    "LOW_FACE_QUALITY" to R.string.resubmit_reason_low_face_quality,
    "LOW_LIVENESS_SCORE" to R.string.resubmit_reason_low_liveness_score,
    "MAXIMUM_AGE_EXCEEDED" to R.string.resubmit_reason_maximum_age_exceeded,
    "MINIMUM_AGE_NOT_MET" to R.string.resubmit_reason_minimum_age_not_met,
    "MISSING_ADDRESS_INFORMATION" to R.string.resubmit_reason_missing_address_information,
    "MRZ_NOT_DETECTED" to R.string.resubmit_reason_mrz_not_detected,
    "MRZ_VALIDATION_FAILED" to R.string.resubmit_reason_mrz_validation_failed,
    "MULTIPLE_FACES_DETECTED" to R.string.resubmit_reason_multiple_faces_detected,
    "NAME_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_name_mismatch_with_provided,
    "NAME_NOT_DETECTED" to R.string.resubmit_reason_name_not_detected,
    "NATIONALITY_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_nationality_mismatch_with_provided,
    "NO_FACE_DETECTED" to R.string.resubmit_reason_no_face_detected,
    "POA_COUNTRY_MISMATCH_WITH_PROVIDED" to R.string.resubmit_reason_poa_country_mismatch_with_provided,
    "POA_DOCUMENT_EXPIRED" to R.string.resubmit_reason_poa_document_expired,
    "POA_DOCUMENT_NOT_SUPPORTED" to R.string.resubmit_reason_poa_document_not_supported,
    "POA_NAME_NOT_DETECTED" to R.string.resubmit_reason_poa_name_not_detected,
    "POOR_DOCUMENT_QUALITY" to R.string.resubmit_reason_poor_document_quality,
    "PORTRAIT_IMAGE_NOT_DETECTED" to R.string.resubmit_reason_portrait_image_not_detected,
    "PORTRAIT_MANIPULATION_DETECTED" to R.string.resubmit_reason_portrait_manipulation_detected,
    "POSSIBLE_MATCH_FOUND" to R.string.resubmit_reason_possible_match_found,
    "PRINTED_COPY_DETECTED" to R.string.resubmit_reason_printed_copy_detected,
    "PRIVATE_NETWORK_DETECTED" to R.string.resubmit_reason_private_network_detected,
    "QR_NOT_DETECTED" to R.string.resubmit_reason_qr_not_detected,
    "QR_VALIDATION_FAILED" to R.string.resubmit_reason_qr_validation_failed,
    "SCREEN_CAPTURE_DETECTED" to R.string.resubmit_reason_screen_capture_detected,
    "UNABLE_TO_EXTRACT_ISSUE_DATE" to R.string.resubmit_reason_unable_to_extract_issue_date,
    "UNSUPPORTED_DOCUMENT_LANGUAGE" to R.string.resubmit_reason_unsupported_document_language,
    "VERIFICATION_CODE_ATTEMPTS_EXCEEDED" to R.string.resubmit_reason_verification_code_attempts_exceeded,
    "VOIP_NUMBER_DETECTED" to R.string.resubmit_reason_voip_number_detected,
)

/**
 * Builds the reason list from SDK session data rather than from parameters, so the caller only
 * supplies navigation. A missing session, missing step data or null map all give an empty list,
 * and the reasons card is then left out. For keys "FACE" and "DOCUMENT", "DOCUMENT" is listed
 * first.
 */
@Composable
fun ResubmitInfoScreen(
    onContinue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each entry is (key, feature, reason), sorted by key
    val reasons = DiditSdk.sessionStepData?.resubmitReasons?.entries
        ?.sortedBy { it.key }
        ?.map {
            // A null feature falls back to the entry key, so every row still gets a title. A null
            // reason becomes an empty string, which matches no key in reasonCodeResources and so
            // gives an empty caption.
            Triple(
                it.key,
                it.value.feature ?: it.key,
                it.value.reason ?: "",
            )
        }
        ?: emptyList()

    // The content is split into two parts. The upper Column takes the leftover height through
    // weight(1f) and scrolls. The lower button column keeps its natural height, so the buttons
    // stay at the bottom however long the reason list grows.
    ScreenContainer(modifier = modifier) {
        // verticalScroll comes before padding, so the horizontal inset is part of the scrolling
        // content and not of the viewport.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The top padding sits on the logo itself because the column has no top padding, so
            // the logo does not touch the container edge.
            AppLogo(
                modifier = Modifier.padding(top = DiditDimensions.spacingLG),
                height = DiditDimensions.logoHeightLarge,
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            Text(
                text = stringResource(R.string.resubmit_modal_title),
                style = DiditTypography.title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center,
            )

            // The gap between title and description is smaller than the spacingLG gaps used
            // between sections, which keeps the two texts visually grouped.
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

            Text(
                text = stringResource(R.string.resubmit_modal_description),
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center,
            )

            // Resubmission reasons
            if (reasons.isNotEmpty()) {
                // This spacer is inside the condition, so no extra gap is left under the
                // description when there are no reasons.
                Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

                ReasonsCard(reasons = reasons)
            }

            // The trailing gap keeps the last scrolled content from ending flush against the
            // button column.
            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        }

        // CTA buttons
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DiditDimensions.spacingLG)
                .padding(bottom = DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The button column uses spacedBy(spacingMD), so the separator, button and footer are
            // spaced evenly without explicit spacers.
            ButtonSeparator()

            // Pressing the button runs the caller's onContinue unchanged. Any navigation or flow
            // change belongs to the caller.
            PrimaryButton(
                text = stringResource(R.string.resubmit_continue_button),
                onClick = onContinue,
            )

            PoweredByView()
        }
    }
}

/**
 * Draws a rounded, bordered card with a title and one ReasonRow per triple, reading only the
 * second (feature) and third (reason) elements. Dividers go between rows only, so n reasons give n
 * − 1 dividers, and a single reason gets none.
 */
@Composable
private fun ReasonsCard(reasons: List<Triple<String, String, String>>) {
    // The modifier order matters here. Background and border come before padding, so they cover
    // the card's full bounds while the content is inset by spacingMD. Both use the same 12.dp
    // shape, so the border follows the rounded fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = ThemeManager.surface2,
                shape = RoundedCornerShape(12.dp),
            )
            .border(
                width = 1.dp,
                color = ThemeManager.secondary.copy(alpha = 0.2f),
                shape = RoundedCornerShape(12.dp),
            )
            .padding(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
    ) {
        Text(
            text = stringResource(R.string.resubmit_reasons_title),
            style = DiditTypography.body,
            color = ThemeManager.primary,
            fontWeight = FontWeight.SemiBold,
        )

        // The spacer is itself an item in the spacedBy column, so the gap under the title is
        // spacingSM + 4.dp + spacingSM, not just spacingSM.
        Spacer(modifier = Modifier.height(4.dp))

        reasons.forEachIndexed { index, entry ->
            ReasonRow(
                feature = entry.second,
                reason = entry.third,
            )
            // For three reasons, the rows at index 0 and 1 are followed by a divider and the row
            // at index 2 is not. Each divider is also spaced by spacingSM on both sides.
            if (index < reasons.size - 1) {
                // The divider uses surface1 at 10% alpha, which is lighter than the card's border
                // at 20% secondary alpha.
                Divider(
                    color = ThemeManager.surface1.copy(alpha = 0.1f),
                    thickness = 1.dp,
                )
            }
        }
    }
}

/**
 * Lays out one reason as a warning-tinted icon next to a two-line text block: the feature name in
 * semibold body style, and the reason text in caption style under it.
 */
@Composable
private fun ReasonRow(
    feature: String,
    reason: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is decorative and has no contentDescription, so accessibility services read
        // only the two texts. padding is applied after size, so the box stays 20.dp while the
        // drawn icon shrinks to 18.dp tall. This nudges it down to line up with the first text
        // line under Alignment.Top.
        Icon(
            painter = painterResource(R.drawable.ic_close_circle_fill),
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .padding(top = 2.dp),
            tint = DiditColors.warning,
        )

        // This Column has no width modifier, so it gets the width the Row has left after the icon
        // and spacing, and long texts wrap inside it.
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = translateFeatureName(feature),
                style = DiditTypography.body,
                color = ThemeManager.primary,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = translateReasonCode(reason),
                style = DiditTypography.caption,
                color = ThemeManager.secondary,
            )
        }
    }
}

/**
 * Not composable, so it cannot use string resources. It returns the FeatureType label when one
 * matches, and otherwise a humanized form of the raw value.
 */
private fun translateFeatureName(feature: String): String {
    // The lookup uses the uppercased value, so lower-case input can still match. When fromValue
    // gives null, a value such as "NFC_SCAN" becomes "Nfc scan".
    return FeatureType.fromValue(feature.uppercase())?.label
        ?: feature.replace("_", " ").lowercase().replaceFirstChar { it.uppercase() }
}

/**
 * Marked composable because stringResource needs a composition context, so it can only be called
 * from inside composables such as ReasonRow.
 */
@Composable
private fun translateReasonCode(code: String): String {
    // This normalizes free text to the map's upper snake-case keys, so "low face quality" becomes
    // "LOW_FACE_QUALITY". Only spaces are replaced; hyphens or other separators are kept as they
    // are.
    val normalizedCode = code.uppercase().replace(" ", "_")
    // Looks up the normalized code in reasonCodeResources. A null result means the code has no
    // localized text.
    val resourceId = reasonCodeResources[normalizedCode]
    return if (resourceId != null) {
        stringResource(resourceId)
    } else {
        // The fallback works on the original code rather than the normalized one. For example,
        // "SOME_NEW_CODE" becomes "Some new code", and "Foo_Bar" becomes "Foo bar".
        code.replace("_", " ").lowercase().replaceFirstChar { it.uppercase() }
    }
}
