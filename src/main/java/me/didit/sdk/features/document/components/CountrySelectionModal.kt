/*
 * Renders the country picker sheet: a header with a close button, a search field bound to
 * remembered text, then either a no-results message or a lazy list. The list is filtered by
 * Country.search. While the search is empty and the current-location country is in the list, that
 * country comes first under its own header and divider and is removed from the rows below.
 * Selecting a row reports the country and then dismisses. Row keys come from country codes through
 * small function classes.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Bottom sheet to pick a country among [countries], with a search field; [preselectedCountry] (the
 * user's current location) is shown first while the search is empty. Picking a country reports it
 * and closes the sheet.
 */
@Composable
internal fun CountrySelectionModal(
    countries: List<Country>,
    selectedCountry: Country?,
    preselectedCountry: Country?,
    onCountrySelected: (Country) -> Unit,
    onDismiss: () -> Unit,
) {
    // Held in a remembered MutableState so the update callback class can write it while searchText
    // reads it.
    val searchTextState = remember { mutableStateOf("") }
    val searchText by searchTextState
    // Recomputed only when the search text or the countries list changes, not on every
    // recomposition.
    val filtered = remember(searchText, countries) { Country.search(searchText, countries) }
    // Example: countries ES, FR and PT with FR preselected and no search show FR on top, then ES
    // and PT. Typing anything drops the spotlight and lists filtered results only.
    val spotlight = preselectedCountry?.takeIf { searchText.isEmpty() && countries.contains(it) }

    SdkBottomSheet(onDismiss = onDismiss) {
        ModalHeader(onDismiss = onDismiss)
        SearchField(
            text = searchText,
            onTextChange = CountrySelectionModalUpdateSearchText(searchTextState),
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        // Emptiness is checked before the spotlight is removed, so when the filtered list holds
        // only the spotlight, the list is still shown with just that entry under its header.
        if (filtered.isEmpty()) {
            EmptyResults()
        } else {
            // Removing the spotlight keeps it from appearing twice; its keys differ from the plain
            // row keys anyway.
            CountryList(
                countries = if (spotlight != null) filtered.filter { it != spotlight } else filtered,
                preselectedCountry = spotlight,
                onCountrySelected = CountrySelectionModalSelectCountryAndDismiss(onCountrySelected, onDismiss),
            )
        }
    }
}

@Composable
private fun ModalHeader(onDismiss: () -> Unit) {
    // The title fills the full width and is centred in the Box, so it stays centred regardless of
    // the close button drawn over its start.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 16.dp),
    ) {
        // Closing here dismisses without reporting a selection.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(32.dp)
                .clip(CircleShape)
                .background(ThemeManager.surface2)
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(R.string.common_cancel),
                modifier = Modifier.size(16.dp),
                tint = ThemeManager.pillText,
            )
        }
        Text(
            text = stringResource(R.string.document_select_country),
            style = DiditTypography.headline,
            color = ThemeManager.primary,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center),
        )
    }
}

@Composable
private fun SearchField(
    text: String,
    onTextChange: (String) -> Unit,
) {
    // Same corner radius as the list rows, from the theme.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp)
            .clip(shape)
            .background(ThemeManager.surface2, shape)
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(36.dp), contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = ThemeManager.surface1,
            )
        }
        Spacer(modifier = Modifier.width(4.dp))
        // A single-line field whose text is owned by the caller; each edit goes through
        // onTextChange.
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.weight(1f),
            textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
            singleLine = true,
            cursorBrush = SolidColor(ThemeManager.button1),
            decorationBox = { innerTextField ->
                Box {
                    // The placeholder is drawn only for empty text, underneath the editable field.
                    if (text.isEmpty()) {
                        Text(
                            text = stringResource(R.string.country_search_placeholder),
                            style = DiditTypography.body.copy(color = ThemeManager.placeholder),
                        )
                    }
                    // Must always be called, or BasicTextField shows no editable text.
                    innerTextField()
                }
            },
        )
        // The clear button exists only while there is text; it passes the same change callback to
        // SearchFieldClearText.
        if (text.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable(onClick = SearchFieldClearText(onTextChange)),
                contentAlignment = Alignment.Center,
            ) {
                CountrySelectionModalSingletons.lambda1()
            }
        }
    }
}

@Composable
private fun ColumnScope.CountryList(
    countries: List<Country>,
    preselectedCountry: Country?,
    onCountrySelected: (Country) -> Unit,
) {
    // weight with fill = false lets the list shrink to its content but never grow past the sheet's
    // remaining space, keeping the header and search visible.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f, fill = false)
            .padding(horizontal = 32.dp)
            .padding(bottom = DiditDimensions.spacingMD),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The three current-location items use fixed or prefixed string keys that can't clash with
        // the plain rows' country-code keys.
        if (preselectedCountry != null) {
            item(key = "current_location_header", content = CountrySelectionModalSingletons.lambda2)
            item(
                key = "current_location_${preselectedCountry.code}",
                content = CountryListPreselectedCountryItem(preselectedCountry, onCountrySelected),
            )
            item(key = "current_location_divider", content = CountrySelectionModalSingletons.lambda3)
        }
        // Keys are country codes, so each code must appear once; LazyColumn rejects duplicate
        // keys.
        items(
            count = countries.size,
            key = CountryListItemKeyAtIndex(
                CountryListItemKey,
                countries,
            ),
            contentType = CountryListItemContentTypeAtIndex(
                CountryListNoContentType,
                countries,
            ),
            itemContent = CountryListItemContentAtIndex(countries, onCountrySelected),
        )
    }
}

/**
 * Shown in place of the list when the filtered list is empty.
 */
@Composable
private fun EmptyResults() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
    ) {
        Text(
            text = stringResource(R.string.country_no_results),
            style = DiditTypography.body,
            color = ThemeManager.primary,
        )
        Text(
            text = stringResource(R.string.country_try_different_search),
            style = DiditTypography.caption,
            color = ThemeManager.surface1,
            textAlign = TextAlign.Center,
        )
    }
}

/** One country of the list: flag and name. */
@Composable
internal fun CountryListItem(
    country: Country,
    onClick: () -> Unit,
) {
    // Clipped before clickable so the ripple follows the rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // Flag loaded by country code at 20 dp.
        RemoteFlagView(country.code, 20.dp)
        // One line, ellipsized, taking the space left after the flag.
        Text(
            text = country.name,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
