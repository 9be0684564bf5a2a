/*
 * Renders one card in a step-by-step KYB document upload list. The card shows a round badge, the
 * group title with a status pill, and a line naming the document types the group accepts. It looks
 * up the subtypes for the group key in a fixed table, drops those the config disables, and maps
 * the rest to string resources. The GroupState value (ACTIVE, COMPLETED or LOCKED) sets the
 * colours, the badge content, the pill text and the opacity of the whole card.
 * getDocumentGroupLabel turns a group key into an English title and falls back to a title-cased
 * form of the key.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Keys are upper case, and the card looks them up with an upper-cased groupKey. A group key that
 * is not listed here gives an empty subtype list, so the card shows no accepted-documents line.
 */
private val KYB_SUBTYPES_BY_GROUP: Map<String, List<String>> = mapOf(
    "LEGAL_PRESENCE" to listOf("CERTIFICATE_OF_INCORPORATION", "CERTIFICATE_OF_GOOD_STANDING", "CERTIFICATE_OF_INCUMBENCY", "REGISTRY_EXCERPT"),
    "COMPANY_DETAILS" to listOf("CONFIRMATION_STATEMENT", "ANNUAL_RETURN", "STATEMENT_OF_INFORMATION"),
    "OWNERSHIP_STRUCTURE" to listOf("SHAREHOLDER_REGISTRY", "MEMORANDUM_OF_ASSOCIATION", "ARTICLES_OF_ASSOCIATION"),
    "REPRESENTATIVES_AUTHORIZATION" to listOf("DIRECTOR_REGISTRY", "POWER_OF_ATTORNEY", "TRUST_AGREEMENT"),
    "OTHER" to listOf("UNKNOWN")
)

/**
 * Any subtype that has no entry here is silently left out of the accepted-documents line by the
 * mapNotNull below.
 */
private val SUBTYPE_LABELS: Map<String, Int> = mapOf(
    "CERTIFICATE_OF_INCORPORATION" to R.string.kyb_subtype_certificate_of_incorporation,
    "CERTIFICATE_OF_GOOD_STANDING" to R.string.kyb_subtype_certificate_of_good_standing,
    "CERTIFICATE_OF_INCUMBENCY" to R.string.kyb_subtype_certificate_of_incumbency,
    "REGISTRY_EXCERPT" to R.string.kyb_subtype_registry_excerpt,
    "CONFIRMATION_STATEMENT" to R.string.kyb_subtype_confirmation_statement,
    "ANNUAL_RETURN" to R.string.kyb_subtype_annual_return,
    "STATEMENT_OF_INFORMATION" to R.string.kyb_subtype_statement_of_information,
    "SHAREHOLDER_REGISTRY" to R.string.kyb_subtype_shareholder_registry,
    "MEMORANDUM_OF_ASSOCIATION" to R.string.kyb_subtype_memorandum_of_association,
    "ARTICLES_OF_ASSOCIATION" to R.string.kyb_subtype_articles_of_association,
    "DIRECTOR_REGISTRY" to R.string.kyb_subtype_director_registry,
    "POWER_OF_ATTORNEY" to R.string.kyb_subtype_power_of_attorney,
    "TRUST_AGREEMENT" to R.string.kyb_subtype_trust_agreement,
    "UNKNOWN" to R.string.kyb_subtype_unknown
)

/**
 * index is zero-based, and the ACTIVE badge shows index + 1. A null subtypeConfig means every
 * subtype of the group is shown.
 */
@Composable
fun DocumentGroupCard(
    groupLabel: String,
    groupKey: String,
    subtypeConfig: Map<String, KybDocSubtypeConfigRaw>?,
    index: Int,
    state: GroupState,
    modifier: Modifier = Modifier
) {
    // The border colour gets fainter as the state moves from ACTIVE (0.40) to COMPLETED (0.15) to
    // LOCKED (0.10).
    val pillBg = when (state) {
        GroupState.ACTIVE -> ThemeManager.pillText.copy(alpha = 0.40f)
        GroupState.COMPLETED -> ThemeManager.pillText.copy(alpha = 0.15f)
        GroupState.LOCKED -> ThemeManager.pillText.copy(alpha = 0.10f)
    }
    // This alpha fades the whole card and stacks on top of the LOCKED colours below. The lock icon
    // tint of 0.4, for example, ends up near 0.4 × 0.6 = 0.24.
    val alpha = if (state == GroupState.LOCKED) 0.6f else 1f
    // The key is upper-cased first, so "legal_presence" still finds the LEGAL_PRESENCE list.
    val subtypes = KYB_SUBTYPES_BY_GROUP[groupKey.uppercase()] ?: emptyList()
    // Only an explicit enabled == false hides a subtype. A null config map or a missing entry
    // keeps the subtype visible.
    val visibleSubtypes = subtypes.filter { st -> subtypeConfig?.get(st)?.enabled != false }

    // Modifier order matters here. The content is clipped to the rounded shape before the border
    // is drawn, and the 16dp padding comes after the border, so the content sits inside it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .alpha(alpha)
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, pillBg, RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        // Header row
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // This is a 32dp circular badge whose background colour depends on the state.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(
                        when (state) {
                            GroupState.ACTIVE -> ThemeManager.surface2
                            GroupState.COMPLETED -> ThemeManager.button1
                            GroupState.LOCKED -> ThemeManager.surface2.copy(alpha = 0.5f)
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // An active card with index 2 shows "3". The check and lock icons have a null
                // contentDescription, so screen readers skip them.
                when (state) {
                    GroupState.ACTIVE -> Text(
                        text = "${index + 1}",
                        color = ThemeManager.pillText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    GroupState.COMPLETED -> Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = ThemeManager.buttonText1
                    )
                    GroupState.LOCKED -> Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = ThemeManager.pillText.copy(alpha = 0.4f)
                    )
                }
            }

            // weight(1f) gives this column all the row width left after the 32dp badge and the
            // 12dp gap, so long labels wrap instead of pushing past the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = groupLabel,
                        color = ThemeManager.primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The status pill text comes from a string resource for each state, so it
                    // follows the app's localisation, unlike the group title.
                    val statusText = when (state) {
                        GroupState.ACTIVE -> stringResource(R.string.kyb_documents_required_now)
                        GroupState.COMPLETED -> stringResource(R.string.kyb_documents_uploaded)
                        GroupState.LOCKED -> stringResource(R.string.kyb_documents_next)
                    }
                    Text(
                        text = statusText,
                        modifier = Modifier
                            .background(
                                when (state) {
                                    GroupState.ACTIVE -> ThemeManager.surface2
                                    GroupState.COMPLETED -> ThemeManager.button1.copy(alpha = 0.15f)
                                    GroupState.LOCKED -> ThemeManager.surface2.copy(alpha = 0.4f)
                                },
                                CircleShape
                            )
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = when (state) {
                            GroupState.ACTIVE -> ThemeManager.pillText
                            GroupState.COMPLETED -> ThemeManager.button1
                            GroupState.LOCKED -> ThemeManager.pillText.copy(alpha = 0.5f)
                        },
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                // Accepted document types of this group, as one line of text
                if (visibleSubtypes.isNotEmpty()) {
                    // This spacer adds to the column's 4dp spacing, giving about 6dp between the
                    // title row and the document line.
                    Spacer(modifier = Modifier.height(2.dp))
                    val anyOneText = stringResource(R.string.kyb_documents_accepted_any_one)
                    // The labels are resolved in composition before the annotated string is built.
                    // If no visible subtype has a label, the line shows only the "any one" prefix
                    // and the colon.
                    val docLabels = visibleSubtypes.mapNotNull { st ->
                        SUBTYPE_LABELS[st]?.let { stringResource(it) }
                    }
                    Text(
                        text = buildAnnotatedString {
                            withStyle(SpanStyle(color = ThemeManager.secondary.copy(alpha = 0.7f))) {
                                append(anyOneText + ": ")
                            }
                            // Separators go only between labels, so labels A, B and C render as
                            // "A, B, C" with no trailing comma. The commas use the faded style and
                            // the labels use the stronger medium weight.
                            docLabels.forEachIndexed { idx, label ->
                                if (idx > 0) {
                                    withStyle(SpanStyle(color = ThemeManager.secondary.copy(alpha = 0.7f))) {
                                        append(", ")
                                    }
                                }
                                withStyle(SpanStyle(color = ThemeManager.secondary, fontWeight = FontWeight.Medium)) {
                                    append(label)
                                }
                            }
                        },
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
            }
        }
    }
}

/**
 * Returns the fixed English title for the five known keys, matched case-insensitively. Any other
 * key is title-cased word by word: "board_members" becomes "board members" and then "Board
 * Members". Only the first letter of each word changes, so "FOO_BAR" gives "FOO BAR". Empty words
 * from doubled underscores are kept, so the spacing is kept too.
 */
fun getDocumentGroupLabel(group: String): String {
    // The lookup map is built again on every call. These titles are hard-coded strings, not
    // resources, so they are not localised.
    return mapOf(
        "LEGAL_PRESENCE" to "Legal presence",
        "COMPANY_DETAILS" to "Company details",
        "OWNERSHIP_STRUCTURE" to "Ownership structure",
        "REPRESENTATIVES_AUTHORIZATION" to "Representatives authorization",
        "OTHER" to "Other"
    )[group.uppercase()] ?: group.replace("_", " ").split(" ").joinToString(" ") { word ->
        if (word.isNotEmpty()) word[0].uppercase() + word.substring(1) else word
    }
}
