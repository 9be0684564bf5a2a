/*
 * Renders one selectable company search result as a card with the company name, an optional
 * registration line, status and type pills, and a radio indicator. The input fields are normalized
 * first, and any that end up null have their rows skipped. StatusBadge picks one of three color
 * schemes by matching the status text against two fixed sets. TypeBadge always uses the neutral
 * scheme. Both delegate to BadgePill for the shared pill drawing. Selection is not stored here:
 * the caller supplies isSelected and handles onClick.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.models.kyb.KybCompanySearchResult
import me.didit.sdk.ui.components.ThemedRadioIndicator
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * StatusBadge checks these sets against the lowercased, trimmed status, so "Active " becomes
 * "active" and gets the green scheme. A value in neither set, such as "pending", falls through to
 * neutral colors.
 */
private val ACTIVE_STATUSES = setOf("active", "live", "registered", "open")
private val INACTIVE_STATUSES = setOf(
    "inactive", "dissolved", "liquidation", "closed", "dormant", "struck-off",
)

/**
 * Company card showing the company name, registration number with jurisdiction,
 * status and type badges, and a radio indicator.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CompanyCard(
    company: KybCompanySearchResult,
    isSelected: Boolean,
    onClick: () -> Unit,
    searchCountryCode: String? = null,
    modifier: Modifier = Modifier,
) {
    // Trimming and then takeIf turns a whitespace-only value like "   " into null. That hides its
    // row instead of showing an empty label or badge.
    val regNumber = company.registrationNumber?.trim()?.takeIf { it.isNotBlank() }
    val status = company.status?.trim()?.takeIf { it.isNotBlank() }
    val type = company.type?.trim()?.takeIf { it.isNotBlank() }
    // The search country code may be given as alpha-2 or alpha-3.
    val country = searchCountryCode?.let {
        when (it.length) {
            2 -> Country.fromAlpha2(it)
            3 -> Country.from(it)
            else -> null
        }
    }

    // The clickable modifier makes the whole card surface the tap target. Selection is shown only
    // through the radio indicator driven by isSelected.
    Card(
        modifier = modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(ThemeManager.radiusButton),
        colors = CardDefaults.cardColors(containerColor = ThemeManager.surface2),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = DiditDimensions.spacingMD, end = DiditDimensions.spacingLG)
                .padding(vertical = DiditDimensions.spacingMD),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight(1f), the text column takes whatever width the radio indicator leaves. A
            // long name then ellipsizes instead of pushing the indicator off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = company.name,
                    color = ThemeManager.pillText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.3).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                // The country line is shown only alongside a registration number. A resolved
                // country with no number displays nothing.
                if (regNumber != null) {
                    // FlowRow lets the country group and the number wrap onto a second line when
                    // they don't fit side by side.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        if (country != null) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = country.flagEmoji,
                                    fontSize = 12.sp,
                                )
                                Text(
                                    text = country.name,
                                    color = ThemeManager.pillText.copy(alpha = 0.6f),
                                    fontSize = 11.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                            // The middle dot is emitted only inside the country branch. When no
                            // country resolves, the number line starts without a stray separator.
                            Text(
                                text = "\u00b7",
                                color = ThemeManager.pillText.copy(alpha = 0.4f),
                                fontSize = 11.sp,
                            )
                        }
                        // The label comes from a string resource and is followed by the trimmed
                        // number. For example, a raw " 12345 " is shown as "label: 12345".
                        Text(
                            text = "${stringResource(R.string.kyb_results_reg_number)}: $regNumber",
                            color = ThemeManager.pillText.copy(alpha = 0.6f),
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }

                // The badge row is created only when at least one of status and type survived
                // normalization. An empty FlowRow would still add spacing in the column.
                if (status != null || type != null) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        if (status != null) {
                            StatusBadge(status)
                        }
                        if (type != null) {
                            TypeBadge(type)
                        }
                    }
                }
            }

            ThemedRadioIndicator(isSelected)
        }
    }
}

@Composable
private fun StatusBadge(status: String) {
    // Trimming again is harmless here because CompanyCard already trims. The comparison is
    // case-insensitive, but the displayed text keeps its original casing until BadgePill
    // uppercases it. The fallback colors match TypeBadge exactly.
    val (bgColor, borderColor, textColor) = when (status.lowercase().trim()) {
        in ACTIVE_STATUSES -> Triple(
            Color(0x2641D97F),
            Color(0x4041D97F),
            Color(0xFF1A8A4A),
        )
        in INACTIVE_STATUSES -> Triple(
            Color(0x26E66E00),
            Color(0x40E66E00),
            Color(0xFFB2531A),
        )
        else -> Triple(
            ThemeManager.pillText.copy(alpha = 0.06f),
            ThemeManager.pillText.copy(alpha = 0.15f),
            ThemeManager.pillText.copy(alpha = 0.7f),
        )
    }
    BadgePill(text = status, bgColor = bgColor, borderColor = borderColor, textColor = textColor)
}

@Composable
private fun TypeBadge(type: String) {
    // The type is never inspected, so every company type gets the same neutral pill regardless of
    // its value.
    BadgePill(
        text = type,
        bgColor = ThemeManager.pillText.copy(alpha = 0.06f),
        borderColor = ThemeManager.pillText.copy(alpha = 0.15f),
        textColor = ThemeManager.pillText.copy(alpha = 0.7f),
    )
}

@Composable
private fun BadgePill(
    text: String,
    bgColor: Color,
    borderColor: Color,
    textColor: Color,
) {
    // Background and border share the same CircleShape, so the pill has fully rounded ends at
    // whatever height the text gives it.
    val shape = CircleShape
    // Setting lineHeight equal to fontSize with a single line keeps the pill height set mainly by
    // the vertical padding. The border is applied before the padding, so it traces the outer edge
    // around the padded text.
    Text(
        text = text.uppercase(),
        modifier = Modifier
            .background(bgColor, shape)
            .border(1.dp, borderColor, shape)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        color = textColor,
        fontSize = 9.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.5.sp,
        lineHeight = 9.sp,
        maxLines = 1,
    )
}
