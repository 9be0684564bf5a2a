/*
 * Lets the user pick a US state in a bottom sheet. UsStateSelectorButton shows the current choice
 * and opens the sheet via onClick. UsStateSelectionModal keeps the search text in local state,
 * filters US_STATES by it on each recomposition and passes the result to StateList. Tapping a row
 * reports the state and then dismisses, while typing and the clear button both write the same
 * search state.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.kyb.US_STATES
import me.didit.sdk.features.kyb.UsState
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.ThemedRadioIndicator
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Bottom sheet listing the US states, with a search field; picking one reports it and closes the sheet.
 * The counterpart of the document step's CountrySelectionModal.
 */
@Composable
fun UsStateSelectionModal(
    selectedState: String,
    onStateSelected: (UsState) -> Unit,
    onDismiss: () -> Unit,
) {
    // Held with remember only, so the text lives while the modal stays composed and starts empty
    // each time it enters composition.
    val searchText = remember { mutableStateOf("") }
    val query = searchText.value.trim()
    // The query is trimmed, so a query of only spaces shows the full list. It matches by name
    // substring or exact code, both ignoring case: "ca" keeps a state coded CA plus any state
    // whose name contains "ca", while "c" matches by name only.
    val states = if (query.isEmpty()) US_STATES else US_STATES.filter {
        it.name.contains(query, ignoreCase = true) || it.code.equals(query, ignoreCase = true)
    }

    SdkBottomSheet(onDismiss = onDismiss) {
        Column(modifier = Modifier.padding(horizontal = DiditDimensions.spacingXL, vertical = DiditDimensions.spacingLG)) {
            Text(
                text = stringResource(R.string.kyb_search_us_state_label),
                style = DiditTypography.headline,
                color = ThemeManager.primary,
            )
            Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
            SearchField(searchText.value, UsStateSelectionModalUpdateSearchText(searchText))
            Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
            // Reports the chosen state before dismissing, so the caller has the new value when the
            // sheet closes.
            StateList(states, selectedState, UsStateSelectionModalSelectStateAndDismiss(onStateSelected, onDismiss))
        }
    }
}

/** The button that shows the chosen state (or a prompt) and opens [UsStateSelectionModal]. */
@Composable
fun UsStateSelectorButton(
    selectedUsState: String,
    onClick: () -> Unit,
) {
    // Lookup ignores case; an empty or unknown code leaves state null, so the prompt shows in the
    // secondary color.
    val state = US_STATES.firstOrNull { it.code.equals(selectedUsState, ignoreCase = true) }
    // Clip precedes background and clickable so the fill and touch feedback follow the rounded
    // shape; padding comes last so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = state?.name ?: stringResource(R.string.kyb_search_us_state_label),
            modifier = Modifier.weight(1f),
            style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
            color = if (state != null) ThemeManager.pillText else ThemeManager.secondary,
        )
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.padding(start = 12.dp).size(20.dp),
            tint = ThemeManager.pillText,
        )
    }
}

/**
 * Search row with a leading icon, the editable text and a clear button shown only while the text
 * is non-empty.
 */
@Composable
private fun SearchField(value: String, onTextChange: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp), tint = ThemeManager.surface1)
        // Box stacks its children, so the placeholder sits under the text field and goes away once
        // value has a character.
        Box(modifier = Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 12.dp)) {
            if (value.isEmpty()) {
                Text(stringResource(R.string.common_search), style = DiditTypography.body, color = ThemeManager.surface1)
            }
            BasicTextField(
                value = value,
                onValueChange = onTextChange,
                singleLine = true,
                textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                cursorBrush = SolidColor(ThemeManager.button1),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (value.isNotEmpty()) {
            // Clearing sends an empty string through onTextChange, the same path typing uses.
            IconButton(onClick = SearchFieldClearText(onTextChange)) {
                ComposableSingletonsUsStateSelectionModal.lambda_1()
            }
        }
    }
}

@Composable
private fun StateList(states: List<UsState>, selectedStateCode: String, onStateSelected: (UsState) -> Unit) {
    // Capped at 420 dp tall, so a long list scrolls inside the sheet.
    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
        // Shared by every row; it captures the filtered list and the selection of this
        // composition.
        val row = StateListItemContent(states, selectedStateCode, onStateSelected)
        // Keys are state codes, so a row keeps its identity when filtering moves its index;
        // content types are all null, so every row shares one type.
        items(
            count = states.size,
            key = StateListKeyAtIndex(StateListItemKey, states),
            contentType = StateListContentTypeAtIndex(StateListNoContentType, states)
        ) { index -> row(this, index) }
    }
}

@Composable
internal fun StateListItem(state: UsState, isSelected: Boolean, onClick: () -> Unit) {
    // An Int argument is a percentage of the row's size, so the corners are 8 percent, not 8 dp.
    val shape = RoundedCornerShape(8)
    // A selected row gets black at 3 percent alpha; other rows stay transparent.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (isSelected) Color.Black.copy(alpha = 0.03f) else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = state.name, modifier = Modifier.weight(1f), style = DiditTypography.body, color = ThemeManager.secondary)
        ThemedRadioIndicator(isSelected = isSelected)
    }
}
