/*
 * Renders a card for one key party in a business verification: a header row with the name and a
 * colored status pill, an optional details row joining position, role and ownership with a
 * nationality flag and country name, and a tappable copy-link bar. PendingPartyRow works out every
 * display value from the KeyPeoplePending model before layout. It then hands status and sub-flow
 * to StatusBadge, which picks the label and colors. formatOwnership trims whole percentages,
 * LinkIcon draws the glyph in the copy bar, and the copy itself is left to the caller's onCopyLink
 * callback.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Card for a key party that has not finished verification: name with status badge,
 * a details line with nationality flag, and a copy-link action while the party is pending.
 */
@Composable
fun PendingPartyRow(
    party: KeyPeoplePending,
    onCopyLink: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the exact value "company" counts as a company. Companies get a building emoji prefix
    // and a fixed "Corporate shareholder" label in place of their role.
    val isCompany = party.entityType == "company"
    val name = if (isCompany) "🏢 ${party.name}" else party.name

    // Parts go in this order: position, then role or the corporate label, then ownership. For
    // example, position "Director", role "ubo" and ownership 25.0 give "Director · Ubo · 25%".
    // Null fields and blank strings are skipped.
    val metaParts = buildList {
        party.position?.takeIf { it.isNotBlank() }?.let { add(it) }
        if (isCompany) {
            add("Corporate shareholder")
        } else {
            party.role?.takeIf { it.isNotBlank() }?.let {
                // Only the first character is upper-cased and every underscore becomes a space, so
                // "legal_representative" becomes "Legal representative".
                add(it.replaceFirstChar { c -> c.uppercase() }.replace('_', ' '))
            }
        }
        // Zero or negative ownership is left out rather than shown as a percentage.
        party.ownershipPercent?.let { pct ->
            if (pct > 0) {
                add(formatOwnership(pct) + "%")
            }
        }
    }
    // A missing or whitespace-only nationality yields null, which hides both the flag and the
    // country name.
    val countryCode = (party.nationality?.trim() ?: "").takeUnless { it.isBlank() }
    // Pair of (alpha-2 flag code, display name)
    val country = countryCode?.let {
        val upper = it.uppercase()
        // Three-letter codes go through CountryUtils; if that returns null, the first two letters
        // are used, so "DEU" falls back to "DE". Codes of any other length are cut to two
        // characters.
        val alpha2 = if (upper.length == 3) CountryUtils.alpha3ToAlpha2(upper) ?: upper.take(2) else upper.take(2)
        Pair(alpha2, CountryUtils.getCountryName(upper))
    }
    // Status must equal "pending" exactly, case-sensitive unlike StatusBadge, and the verification
    // link must be non-blank.
    val showCopy = party.status == "pending" && !party.verificationLink.isNullOrBlank()

    Column(modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
            // Modifier.weight(1f) gives the name the leftover width, so the badge stays at the
            // right edge.
            Text(name, style = DiditTypography.smallCaption.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    color = ThemeManager.pillText, modifier = Modifier.weight(1f))
            StatusBadge(party.status, party.subFlow)
        }
        // With neither meta text nor a country, the whole details row, including its top padding,
        // is skipped.
        if (metaParts.isNotEmpty() || country != null) {
            Row(modifier = Modifier.fillMaxWidth().padding(top = DiditDimensions.spacingXS),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
                    verticalAlignment = Alignment.CenterVertically) {
                if (metaParts.isNotEmpty()) {
                    Text(metaParts.joinToString(" · "), style = DiditTypography.smallCaption
                            .copy(fontSize = 12.sp), color = ThemeManager.pillText
                            .copy(alpha = 0.6f))
                }
                // The separator dot appears only when both groups are present, so it never leads
                // or trails.
                if (metaParts.isNotEmpty() && country != null) {
                    Text("·", style = DiditTypography.smallCaption.copy(fontSize = 12.sp),
                            color = ThemeManager.pillText.copy(alpha = 0.6f))
                }
                if (country != null) {
                    val flagCode = country.first
                    val countryName = country.second
                    // The flag code is lowercased for RemoteFlagView, while the country name
                    // lookup used the upper-cased input.
                    RemoteFlagView(flagCode.lowercase(), 14.dp)
                    Text(countryName,
                            style = DiditTypography.smallCaption.copy(fontSize = 12.sp),
                            color = ThemeManager.pillText.copy(alpha = 0.6f))
                }
            }
        }
        if (showCopy) {
            // clickable comes after clip and background, so the touch feedback is clipped to the
            // pill, and the later padding lies inside the touch area.
            Box(modifier = Modifier.padding(top = 10.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(DiditDimensions.radiusFull))
                    .background(ThemeManager.button1.copy(alpha = 0.1f))
                    .clickable(onClick = onCopyLink)
                    .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
                    contentAlignment = Alignment.Center) {
                Row(horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
                        verticalAlignment = Alignment.CenterVertically) {
                    LinkIcon()
                    Text(text = stringResource(R.string.kyb_parties_copy_link),
                            style = DiditTypography.smallCaption.copy(
                                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                            color = ThemeManager.button1,
                            textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/**
 * Maps a status string to a label plus tint, background and border colors, then draws them as a
 * bordered pill. Matching is case-insensitive, and any status not listed, "pending" included,
 * takes the pending variants.
 */
@Composable
fun StatusBadge(status: String, subFlow: String? = null) {
    val (label, tint, bg, border) = when (status.lowercase()) {
        "approved", "verified" -> Quad(
            stringResource(R.string.kyb_parties_status_verified),
            DiditColors.success.copy(alpha = 0.64f),
            DiditColors.success.copy(alpha = 0.1f),
            DiditColors.success.copy(alpha = 0.2f),
        )
        "in_review", "in review" -> Quad(
            stringResource(R.string.kyb_parties_status_in_review),
            ThemeManager.button1,
            ThemeManager.button1.copy(alpha = 0.1f),
            ThemeManager.button1.copy(alpha = 0.2f),
        )
        "declined" -> Quad(
            stringResource(R.string.kyb_parties_status_declined),
            DiditColors.error,
            DiditColors.error.copy(alpha = 0.1f),
            DiditColors.error.copy(alpha = 0.2f),
        )
        else -> {
            // Only the exact sub-flow "KYB" selects the KYB-pending label; its colors match the
            // plain pending case.
            if (subFlow == "KYB") {
                Quad(
                    stringResource(R.string.kyb_parties_status_kyb_pending),
                    ThemeManager.button1,
                    ThemeManager.button1.copy(alpha = 0.1f),
                    ThemeManager.button1.copy(alpha = 0.2f),
                )
            } else {
                Quad(
                    stringResource(R.string.kyb_parties_status_pending),
                    ThemeManager.button1,
                    ThemeManager.button1.copy(alpha = 0.1f),
                    ThemeManager.button1.copy(alpha = 0.2f),
                )
            }
        }
    }
    // The same shape is used for clip and border, so the outline follows the clipped edge.
    val shape: Shape = RoundedCornerShape(DiditDimensions.radiusFull)
    Box(modifier = Modifier.clip(shape)
            .background(bg)
            .border(1.dp, border, shape)
            .padding(horizontal = 10.dp, vertical = 4.dp)) {
        // Setting lineHeight equal to fontSize keeps the pill's height close to the text size.
        Text(text = label, style = DiditTypography.smallCaption.copy(
                fontSize = 10.sp, fontWeight = FontWeight.SemiBold, lineHeight = 10.sp),
            color = tint)
    }
}

@Composable
private fun LinkIcon() {
    // Drawing is done by LinkIconDrawChainGlyph on a 14dp canvas, the same size as the flag in the
    // details row.
    Canvas(modifier = Modifier.size(14.dp), onDraw = LinkIconDrawChainGlyph)
}

/**
 * Whole numbers print without a decimal part: 25.0 gives "25", while 12.5 stays "12.5".
 */
private fun formatOwnership(d: Double): String =
    if (d % 1.0 == 0.0) d.toInt().toString() else d.toString()
