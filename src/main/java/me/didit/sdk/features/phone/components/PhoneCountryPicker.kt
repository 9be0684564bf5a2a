/*
 * Shows a bottom sheet in which the user picks one country from a given list of two-letter codes,
 * each row showing a flag, the country name and its calling code. The codes are turned once into
 * (code, name, calling code) triples sorted by name, then narrowed on every keystroke by the local
 * search text before the lazy list draws them through PhoneCountryRow. Tapping a row reports the
 * chosen code through onSelect and then closes the sheet through onDismiss. The close button and a
 * swipe-down both call onDismiss without a selection.
 */
package me.didit.sdk.features.phone.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.ThemedRadioIndicator
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

@Composable
fun PhoneCountryPicker(
    allowedCountryCodes: List<String>,
    selectedAlpha2: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Local query text, shared by the search field, its clear button and the filter below, and
    // reset whenever the picker leaves composition.
    var searchText by remember { mutableStateOf("") }

    // Keyed on allowedCountryCodes, so name and calling-code lookups and the sort rerun only when
    // that list changes, not on each keystroke; sortedBy compares plain strings, so ordering is by
    // character code rather than locale rules.
    val sorted = remember(allowedCountryCodes) {
        allowedCountryCodes
            .map { alpha2 ->
                val name = CountryUtils.getCountryName(alpha2)
                // A missing calling code becomes an empty string, which keeps every triple
                // non-null and lets the row drop the code suffix.
                val callingCode = CountryUtils.alpha2ToCallingCode(alpha2) ?: ""
                Triple(alpha2, name, callingCode)
            }
            .sortedBy { it.second }
    }

    // Recomputed when either the query or the sorted list changes, so clearing the query returns
    // the sorted list itself with no copy.
    val filtered = remember(searchText, sorted) {
        if (searchText.isEmpty()) sorted
        else {
            // Only the query and the name and code are lowercased; calling codes are compared as
            // they are, so a query "fr" matches code "FR".
            val q = searchText.lowercase()
            // A row passes if any field contains the query: with calling code "49", query "+4"
            // fails the bare code but matches "+49"; a lone "+" matches every row, including those
            // whose code is empty.
            sorted.filter { (alpha2, name, callingCode) ->
                name.lowercase().contains(q) ||
                    alpha2.lowercase().contains(q) ||
                    callingCode.contains(q) ||
                    "+$callingCode".contains(q)
            }
        }
    }

    // Containing sheet's dismiss path uses the same onDismiss as the close button, so both closing
    // routes behave alike.
    SdkBottomSheet(
        onDismiss = onDismiss,
        containerColor = ThemeManager.background
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Drag handle
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                // Fixed 36 by 5 dp pill, only a visual hint with no gesture handling of its own.
                Box(
                    modifier = Modifier
                        .size(36.dp, 5.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFCFCFCF))
                )
            }

            // Top bar: close button + centered title
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = DiditDimensions.spacingMD)
            ) {
                // Circular close target at the start of the bar; it dismisses without calling
                // onSelect.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(ThemeManager.surface2)
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close",
                        modifier = Modifier.size(16.dp),
                        tint = ThemeManager.pillText
                    )
                }
                // Centered in the Box on its own, independent of the close button and the trailing
                // spacer.
                Text(
                    text = stringResource(R.string.questionnaire_country_select_title),
                    modifier = Modifier.align(Alignment.Center),
                    color = ThemeManager.primary,
                    style = DiditTypography.headline
                )
                // Occupies the same 32 dp at the end as the close button at the start, balancing
                // the bar.
                Spacer(modifier = Modifier.align(Alignment.CenterEnd).size(32.dp))
            }

            // Search field
            val searchShape = RoundedCornerShape(ThemeManager.radiusButton)
            // Every edit goes straight into searchText, which recomputes filtered on the next
            // composition.
            BasicTextField(
                value = searchText,
                onValueChange = { searchText = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG)
                    .padding(bottom = DiditDimensions.spacingMD),
                textStyle = TextStyle(color = ThemeManager.pillText).merge(DiditTypography.body),
                singleLine = true,
                cursorBrush = SolidColor(ThemeManager.panel),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(ThemeManager.surface2, searchShape)
                            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        innerTextField()
                        // The clear button appears only while there is text; tapping it empties
                        // the query so filtered falls back to the whole sorted list.
                        if (searchText.isNotEmpty()) {
                            IconButton(
                                onClick = { searchText = "" },
                                modifier = Modifier.align(Alignment.CenterEnd).size(24.dp),
                                content = `ComposableSingletons$PhoneCountryPickerKt`.`lambda-1`
                            )
                        }
                    }
                }
            )

            // Country list
            val listShape = RoundedCornerShape(ThemeManager.radiusButton)
            // weight(1f) lets the list take the height left in the Column under the header and
            // search field, and the clip keeps scrolled rows inside the rounded corners.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = DiditDimensions.spacingLG)
                    .clip(listShape)
                    .background(ThemeManager.surface2, listShape)
            ) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(DiditDimensions.spacingMD),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS)
                ) {
                    // isSelected compares codes exactly, so selectedAlpha2 must use the same case
                    // as allowedCountryCodes for the row to be highlighted; on tap onSelect runs
                    // before onDismiss, so the caller sees the new code before the sheet closes.
                    items(filtered) { (alpha2, name, callingCode) ->
                        PhoneCountryRow(
                            alpha2 = alpha2,
                            name = name,
                            callingCode = callingCode,
                            isSelected = alpha2 == selectedAlpha2,
                            onClick = {
                                onSelect(alpha2)
                                onDismiss()
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one tappable country row: flag, display text and a radio indicator, with a faint highlight
 * when selected.
 */
@Composable
private fun PhoneCountryRow(
    alpha2: String,
    name: String,
    callingCode: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // Selected rows get the text colour at 6 percent alpha as background, others stay transparent;
    // the clip comes before clickable so the ripple follows the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                if (isSelected) ThemeManager.pillText.copy(alpha = 0.06f) else Color.Transparent,
                shape
            )
            .clickable(onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Flag lookup gets the code in lowercase, for example "DE" becomes "de".
        RemoteFlagView(countryCode = alpha2.lowercase(), size = 32.dp)

        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

        // With name "Germany" and calling code "49" this gives "Germany (+49)"; a blank code shows
        // just "Germany".
        val displayText = if (callingCode.isNotBlank()) "$name (+$callingCode)" else name
        // weight(1f) lets the text take the remaining width, pushing the radio indicator to the
        // row's end.
        Text(
            text = displayText,
            modifier = Modifier.weight(1f),
            color = ThemeManager.pillText,
            style = DiditTypography.body
        )

        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))

        ThemedRadioIndicator(isSelected = isSelected)
    }
}
