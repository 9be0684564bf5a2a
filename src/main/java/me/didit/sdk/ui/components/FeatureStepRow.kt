/*
 * Draws one feature step as a row with an icon and a localized label, styled by two flags:
 * isActive sets the colour and isBig sets the size. The private getIconResId maps each FeatureType
 * to a drawable. The localizedLabel extension maps each FeatureType to a string resource, falling
 * back to the type's own value where there is none. Both mappings list their cases in the same
 * order and merge the same alias pairs, so any new FeatureType needs an entry in each.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun FeatureStepRow(
    feature: FeatureType,
    isActive: Boolean = false,
    isBig: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // These are declared without values and set exactly once by the two if/else blocks below; the
    // compiler checks that every path assigns them before the Row reads them.
    val iconTint: Color
    val textColor: Color
    val iconSize: Dp
    val fontSize: TextUnit

    // Icon and text always share one colour: primary when the step is active, surface1 otherwise.
    if (isActive) {
        iconTint = ThemeManager.primary
        textColor = ThemeManager.primary
    } else {
        iconTint = ThemeManager.surface1
        textColor = ThemeManager.surface1
    }

    // isBig also widens the gap between icon and text below. For example, isBig = true gives
    // iconLarge, 16.sp and spacingMD, while false gives iconMedium, 14.sp and spacingSM.
    if (isBig) {
        iconSize = DiditDimensions.iconLarge
        fontSize = 16.sp
    } else {
        iconSize = DiditDimensions.iconMedium
        fontSize = 14.sp
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(if (isBig) DiditDimensions.spacingMD else DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so the label text beside it is the only part of the
        // row that accessibility services can read.
        Icon(
            painter = painterResource(getIconResId(feature)),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = iconTint,
        )
        // Only the font size of the shared stepTitle style is overridden; all other text
        // attributes come from DiditTypography.
        Text(
            text = feature.localizedLabel(),
            color = textColor,
            style = DiditTypography.stepTitle.copy(
                fontSize = fontSize,
            ),
        )
    }
}

/**
 * The when is used as an expression with no else branch, so every FeatureType must be mapped here.
 * Aliases such as FACE/LIVENESS, PHONE/PHONE_VERIFICATION and EMAIL/EMAIL_VERIFICATION share one
 * drawable, and DOCUMENT_AI reuses the KYB documents icon.
 */
private fun getIconResId(type: FeatureType): Int {
    return when (type) {
        FeatureType.ID_VERIFICATION -> R.drawable.ic_feature_id_verification
        FeatureType.NFC -> R.drawable.ic_feature_nfc
        FeatureType.FACE,
        FeatureType.LIVENESS -> R.drawable.ic_feature_liveness
        FeatureType.FACE_MATCH -> R.drawable.ic_feature_face_match
        FeatureType.AGE_ESTIMATION -> R.drawable.ic_feature_age_estimation
        FeatureType.PHONE,
        FeatureType.PHONE_VERIFICATION -> R.drawable.ic_feature_phone
        FeatureType.EMAIL,
        FeatureType.EMAIL_VERIFICATION -> R.drawable.ic_feature_email
        FeatureType.PROOF_OF_ADDRESS -> R.drawable.ic_feature_poa
        FeatureType.DOCUMENT_AI -> R.drawable.ic_feature_kyb_documents
        FeatureType.QUESTIONNAIRE -> R.drawable.ic_feature_questionnaire
        FeatureType.BUSINESS_VERIFICATION,
        FeatureType.KYB_REGISTRY,
        FeatureType.KYB_COMPANY_AML -> R.drawable.ic_feature_kyb
        FeatureType.KYB_DOCUMENTS -> R.drawable.ic_feature_kyb_documents
        FeatureType.KYB_KEY_PEOPLE -> R.drawable.ic_feature_kyb_key_people
        FeatureType.AML -> R.drawable.ic_feature_aml
        FeatureType.IP_ANALYSIS -> R.drawable.ic_feature_ip
        FeatureType.DATABASE_VALIDATION -> R.drawable.ic_feature_data
    }
}

/**
 * This must run inside composition because stringResource reads the current resources, so the
 * label follows the active locale.
 */
@Composable
fun FeatureType.localizedLabel(): String {
    return when (this) {
        FeatureType.ID_VERIFICATION -> stringResource(R.string.feature_id_verification)
        FeatureType.NFC -> stringResource(R.string.feature_nfc)
        FeatureType.FACE, FeatureType.LIVENESS -> stringResource(R.string.feature_face_verification)
        FeatureType.FACE_MATCH -> stringResource(R.string.feature_face_match)
        FeatureType.AGE_ESTIMATION -> stringResource(R.string.feature_age_estimation)
        FeatureType.PHONE, FeatureType.PHONE_VERIFICATION -> stringResource(R.string.feature_phone_verification)
        FeatureType.EMAIL, FeatureType.EMAIL_VERIFICATION -> stringResource(R.string.feature_email_verification)
        FeatureType.PROOF_OF_ADDRESS -> stringResource(R.string.feature_proof_of_address)
        FeatureType.DOCUMENT_AI -> stringResource(R.string.feature_documents)
        FeatureType.QUESTIONNAIRE -> stringResource(R.string.feature_questionnaire)
        FeatureType.BUSINESS_VERIFICATION -> stringResource(R.string.kyb_feature_label)
        // KYB_REGISTRY and KYB_COMPANY_AML both resolve to the same company-data label.
        FeatureType.KYB_REGISTRY -> stringResource(R.string.kyb_feature_company_data)
        FeatureType.KYB_COMPANY_AML -> stringResource(R.string.kyb_feature_company_data)
        FeatureType.KYB_DOCUMENTS -> stringResource(R.string.kyb_feature_company_documents)
        FeatureType.KYB_KEY_PEOPLE -> stringResource(R.string.kyb_feature_associated_parties)
        // No localized resource for these; the raw feature value is shown
        FeatureType.AML, FeatureType.IP_ANALYSIS, FeatureType.DATABASE_VALIDATION -> value
    }
}
