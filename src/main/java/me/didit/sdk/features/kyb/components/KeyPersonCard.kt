/*
 * Draws one key-person entry of a KYB list as a Compose card. It builds the display name, role
 * label and ownership text from a KybKeyPersonInput and hands taps back through the onEdit and
 * onRemove lambdas. The card keeps no state of its own, so each recomposition rebuilds it from
 * `person`, `invalid` and the current ThemeManager values. The private displayRole helper supplies
 * the role shown on the middle line.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.round
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.ThemeManager

/**
 * One key-person row.
 *
 * Left column:
 *   line 1: name (single line) and an icon, tapping it edits the person
 *   line 2: `Position · Role · Nationality` at 60% opacity
 *   line 3: ownership share, when above zero
 * Right side: KYC/KYB chip and remove button.
 */
@Composable
internal fun KeyPersonCard(
    person: KybKeyPersonInput,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    invalid: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Only the exact string "company" counts as a company; null, "Company" or any other value is
    // treated as a person, which changes the name source, the role label and the chip.
    val isCompany = person.entityType == "company"
    // Name priority is companyName (companies only), then fullName, then first and last name
    // joined; for example firstName "Ana" with a null lastName gives "Ana " trimmed to "Ana", and
    // both blank gives "Untitled".
    val displayName = if (isCompany && !person.companyName.isNullOrBlank()) {
        person.companyName
    } else if (!person.fullName.isNullOrBlank()) {
        person.fullName
    } else if (person.firstName.isNullOrBlank() && person.lastName.isNullOrBlank()) {
        "Untitled"
    } else {
        "${person.firstName ?: ""} ${person.lastName ?: ""}".trim()
    }
    // Computed once and reused on the middle line; for companies person.role is ignored.
    val role = displayRole(person.role, isCompany)
    val quasiTextOpacity60 = ThemeManager.pillText.copy(alpha = 0.6f)
    // When valid, the border stays at 1.dp but is transparent, so toggling `invalid` recolors the
    // edge without changing the card's size.
    val borderColor = if (invalid) Color(0xFFE53E3E) else Color.Transparent

    // Clipping before background and border rounds both, and padding comes last so it insets the
    // content inside the drawn border.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .border(1.dp, borderColor, RoundedCornerShape(ThemeManager.radiusButton))
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The weight gives this column all width left after the chip and remove button, so a long
        // name shrinks here instead of pushing those controls out.
        Column(
            modifier = Modifier
                .weight(1f)
        ) {
            // Only this name row is tappable for editing; the detail lines and the rest of the
            // card don't react to taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onEdit),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // weight(1f, fill = false) lets the text be only as wide as its content, so the
                // icon sits right after a short name, while a long name is cut to one line before
                // the icon.
                Text(
                    text = displayName ?: "Untitled",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    color = ThemeManager.pillText,
                    letterSpacing = (-0.78).sp,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false)
                )
                Icon(
                    Icons.Default.Info,
                    contentDescription = null,
                    tint = quasiTextOpacity60,
                    modifier = Modifier.size(16.dp)
                )
            }
            Spacer(Modifier.height(4.dp))
            // Each dot belongs to a neighbour: the one after position shows whenever position is
            // present, the one before the flag whenever nationality is present, so a role on its
            // own shows no dot.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                val position = person.position?.takeIf { it.isNotBlank() }
                if (position != null) {
                    Text(
                        text = position,
                        fontSize = 12.sp,
                        color = quasiTextOpacity60,
                        maxLines = 1
                    )
                    Text(
                        text = "·",
                        fontSize = 12.sp,
                        color = quasiTextOpacity60
                    )
                }
                if (role.isNotBlank()) {
                    Text(
                        text = role,
                        fontSize = 12.sp,
                        color = quasiTextOpacity60,
                        maxLines = 1
                    )
                }
                val nationality = person.nationality?.takeIf { it.isNotBlank() }
                if (nationality != null) {
                    Text(
                        text = "·",
                        fontSize = 12.sp,
                        color = quasiTextOpacity60
                    )
                    // The same value is lowercased for the flag lookup and uppercased for the
                    // label; Locale.ROOT keeps the casing the same in every device locale, such as
                    // Turkish with its dotless i.
                    RemoteFlagView(
                        nationality.lowercase(Locale.ROOT),
                        14.dp
                    )
                    Text(
                        text = nationality.uppercase(Locale.ROOT),
                        fontSize = 12.sp,
                        color = quasiTextOpacity60,
                        maxLines = 1
                    )
                }
            }
            val ownershipPercent = person.ownershipPercent
            // Null, zero or negative shares hide both the spacer and the line. kotlin.math.round
            // rounds ties to even, so 12.5 shows "12%" and 13.5 shows "14%".
            if (ownershipPercent != null && ownershipPercent > 0.0) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "${round(ownershipPercent).toInt()}% · Ownership",
                    fontSize = 12.sp,
                    color = quasiTextOpacity60
                )
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Type chip
            Text(
                text = if (isCompany) "KYB" else "KYC",
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color(if (isCompany) 0xFFEFE4FD else 0xFFE9EFFE))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                color = if (isCompany) Color(0xFF7F2BD8) else ThemeManager.button1,
                lineHeight = 10.sp
            )
            // The 24.dp circle gives a tap target larger than the 16.dp icon, and clipping before
            // clickable keeps the ripple circular.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onRemove),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = null,
                    tint = quasiTextOpacity60,
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}

/** Companies get a fixed label; otherwise capitalize the first letter and replace underscores with spaces. */
private fun displayRole(role: String?, isCompany: Boolean): String {
    // Companies skip the role text entirely, even when one is set.
    if (isCompany) return "Corporate shareholder"
    if (role == null) return ""
    // Only the first character is changed, so "beneficial_owner" becomes "Beneficial owner" and an
    // empty role stays "".
    val capitalized = role.replaceFirstChar { it.uppercase() }
    return capitalized.replace('_', ' ')
}
