/*
 * Draws a themed, rounded card that lists the company fields a KYB document must match, one
 * checked row per entry. A fixed map turns known field keys into string resources. The single
 * composable reads its requirements, returns early when there is nothing to list, and otherwise
 * builds a styled label-and-value line for each entry. When the card is drawn, a spacer follows
 * it.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.models.kyb.KybDocumentMatchField
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

// KYB Document requirements card. Shown only when
// kybDocumentRequirements carries at least one mustMatch entry.
// Field labels are translated locally via the REQUIREMENT_FIELD_LABELS
// table; unknown fields fall back to a humanised field key.

private val REQUIREMENT_FIELD_LABELS: Map<String, Int> = mapOf(
    "company_name" to R.string.kyb_documents_requirements_field_company_name,
    "registered_address" to R.string.kyb_documents_requirements_field_registered_address,
    "incorporation_date" to R.string.kyb_documents_requirements_field_incorporation_date,
    "registration_number" to R.string.kyb_documents_requirements_field_registration_number,
    "company_type" to R.string.kyb_documents_requirements_field_company_type,
    "tax_number" to R.string.kyb_documents_requirements_field_tax_number,
    "location_of_registration" to R.string.kyb_documents_requirements_field_location_of_registration
)

/**
 * Takes nullable requirements so callers can pass them as they are; an absent object and an empty
 * list both draw nothing.
 */
@Composable
internal fun DocumentRequirementsCard(
    requirements: KybDocumentRequirements?,
    modifier: Modifier = Modifier
) {
    // A null requirements object and a null mustMatch list both collapse to an empty list, so only
    // one emptiness check is needed.
    val mustMatch: List<KybDocumentMatchField> = requirements?.mustMatch ?: emptyList()
    // Returning here also skips the trailing spacer, so a hidden card leaves no stray gap in the
    // parent layout.
    if (mustMatch.isEmpty()) return

    Column(modifier = modifier.fillMaxWidth()) {
        // Clip comes before background so the fill follows the 16dp corners, and padding comes
        // after border so the content sits inside the outline.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(ThemeManager.surface2.copy(alpha = 0.3f))
                .border(1.dp, ThemeManager.pillText.copy(alpha = 0.15f), RoundedCornerShape(16.dp))
                .padding(16.dp)
        ) {
            // Puts 8dp between the title and every requirement row.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = stringResource(R.string.kyb_documents_requirements_title),
                    color = ThemeManager.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )

                // Vertical list of `<label> — <expected>` rows.
                mustMatch.forEach { entry ->
                    val labelRes = REQUIREMENT_FIELD_LABELS[entry.field]
                    // Unmapped keys are humanised by swapping underscores for spaces and
                    // capitalising only the first letter, e.g. "share_capital_amount" becomes
                    // "Share capital amount".
                    val label = labelRes?.let { stringResource(it) }
                        ?: entry.field
                            .replace('_', ' ')
                            .replaceFirstChar { it.uppercase() }

                    // Keeps the label and value in one Text so they wrap together while carrying
                    // different colours and weights.
                    val text = buildAnnotatedString {
                        withStyle(SpanStyle(color = ThemeManager.secondary.copy(alpha = 0.7f))) {
                            append(label)
                        }
                        val value = entry.value
                        // A null or empty value shows the label alone, with no dangling dash.
                        if (!value.isNullOrEmpty()) {
                            withStyle(SpanStyle(color = ThemeManager.primary, fontWeight = FontWeight.Bold)) {
                                append(" — $value")
                            }
                        }
                    }

                    // Top alignment keeps the icon level with the first line when the text wraps
                    // onto several lines.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The icon is decorative, so it has a null contentDescription and
                        // accessibility services skip it.
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = ThemeManager.button1
                        )
                        // weight(1f) gives the text the row width left after the icon and 10dp
                        // gap, so long values wrap instead of overflowing.
                        Text(
                            text = text,
                            modifier = Modifier.weight(1f),
                            fontSize = 13.sp,
                            lineHeight = 18.sp
                        )
                    }
                }
            }
        }
        // This spacing is added only when the card is shown, separating it from whatever the
        // parent places below.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
    }
}
