/*
 * Shows a one-line country picker for a questionnaire question, with a tappable row that shows the
 * chosen country's flag and name or a placeholder. Tapping the row sets a local flag that composes
 * a bottom sheet. The sheet turns every ISO country code into a name, sorts the list by name and
 * filters it by a prefix search. While no search is typed, the chosen country is moved out of the
 * list and shown as a spotlight header above it. A fade covers the bottom of the list until it is
 * scrolled to the end, and the picked code is reported through onCountryChange.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/**
 * An empty selectedCountryCode means nothing is chosen. Otherwise the code must exactly match the
 * uppercase two-letter form that Locale.getISOCountries returns, because the sheet drops the
 * spotlighted country from its rows with a case-sensitive comparison.
 */
@Composable
fun QuestionnaireCountrySelect(
    question: QuestionnaireQuestion,
    selectedCountryCode: String,
    onCountryChange: (String) -> Unit
) {
    // The MutableState object is kept in its own val so it can be handed to the sheet callbacks.
    // The delegated var below reads and writes that same state here.
    val showSheetState = remember { mutableStateOf(false) }
    var showSheet by showSheetState

    // An empty code gives a null name, so the label falls back to a placeholder instead of looking
    // up a blank code.
    val countryName = if (selectedCountryCode.isNotEmpty()) CountryUtils.getCountryName(selectedCountryCode) else null

    // ── Trigger button ────────────────────────────────────────────────────────
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(getTriggerButtonRadius())
            .background(ThemeManager.surface2)
            .clickable { showSheet = true }
            .padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (selectedCountryCode.isNotEmpty()) {
                RemoteFlagView(selectedCountryCode, 20.dp)
            }
            // The label falls back in order: the chosen country's name, then the question's own
            // placeholder, then the localized default prompt.
            Text(
                text = countryName
                    ?: question.placeholder
                    ?: stringResource(R.string.questionnaire_placeholder_country),
                style = getTriggerLabelStyle(),
                modifier = Modifier.weight(1f, fill = false),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Spacer(modifier = Modifier.width(16.dp))
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ThemeManager.pillText
        )
    }

    // The sheet is in composition only while the flag is true. Dismissing it removes the sheet, so
    // all state remembered inside it, including the search text, starts fresh on the next open.
    if (showSheet) {
        SdkBottomSheet(
            onDismiss = { showSheet = false },
            containerColor = ThemeManager.background
        ) {
            // The callbacks get the shared sheet state rather than the local var. Picking and
            // closing can therefore act on the same flag that the trigger row sets.
            CountrySheet(
                selectedCountryCode = selectedCountryCode,
                onDismiss = QuestionnaireCountrySelectCloseSheet(showSheetState),
                onCountrySelected = QuestionnaireCountrySelectPickCountry(onCountryChange, showSheetState)
            )
        }
    }
}

// MARK: - Sheet Content

@Composable
private fun ColumnScope.CountrySheet(
    selectedCountryCode: String,
    onDismiss: () -> Unit,
    onCountrySelected: (String) -> Unit
) {
    // The query is held inside the sheet, so it is empty each time the sheet opens.
    var searchText by remember { mutableStateOf("") }

    // All ISO countries (code to display name), sorted by name
    val allCountries = remember {
        // Built once per sheet composition, with no keys. Rows are ordered by display name, not by
        // code.
        Locale.getISOCountries()
            .map { Pair(it, CountryUtils.getCountryName(it)) }
            .sortedBy { it.second }
    }

    // Re-filtered only when the query changes. Matching is a case-insensitive prefix test on
    // either the name or the code. For example, "de" matches code "DE" and any name starting with
    // "De", but not a name that only contains "de" later on.
    val filtered = remember(searchText, allCountries) {
        if (searchText.isNotEmpty()) {
            allCountries.filter { (code, name) ->
                name.startsWith(searchText, ignoreCase = true) ||
                code.startsWith(searchText, ignoreCase = true)
            }
        } else {
            allCountries
        }
    }

    // The spotlight is shown only with a selection and an empty query. Once the user types, the
    // header disappears and the selected country can appear among the ordinary filtered rows.
    val showPreselected = selectedCountryCode.isNotEmpty() && searchText.isEmpty()

    // Remove preselected from rows; show it as the spotlight header instead
    val rows = remember(filtered, showPreselected, selectedCountryCode) {
        // The selected country is removed so it is not listed both as the header and as a row.
        if (showPreselected) {
            filtered.filter { it.first != selectedCountryCode }
        } else {
            filtered
        }
    }

    // Grabber
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .width(36.dp)
                .height(5.dp)
                .clip(CircleShape)
                .background(getGrabberColor())
        )
    }

    // The close button is aligned to the start and the title spans the full width inside one Box.
    // The title is therefore centred on the whole bar, not on the space left after the button.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 24.dp)
    ) {
        // Close button
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(32.dp)
                .clip(CircleShape)
                .background(ThemeManager.surface2)
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(R.string.common_close),
                modifier = Modifier.size(16.dp),
                tint = ThemeManager.pillText
            )
        }

        // Title
        Text(
            text = stringResource(R.string.questionnaire_country_select_title),
            style = SheetTitleStyle,
            color = ThemeManager.primary,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
        )
    }

    // CountrySheet runs in a ColumnScope, so weight(1f) gives the search field and list all the
    // sheet height left after the grabber and title bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .padding(bottom = 12.dp)
    ) {
        // Search field
        SearchField(
            value = searchText,
            onValueChange = { searchText = it }
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Country list
        if (filtered.isEmpty()) {
            // Emptiness is tested on filtered rather than rows. When the selected country is the
            // only entry, rows is empty but the list still shows the spotlight header.
            EmptyResults(modifier = Modifier.weight(1f))
        } else {
            CountryListBox(
                modifier = Modifier.weight(1f),
                showPreselected = showPreselected,
                preselectedCode = selectedCountryCode,
                rows = rows,
                onCountrySelected = onCountrySelected
            )
        }
    }
}

// MARK: - List Box (scrollable, gradient fade at bottom)

@Composable
private fun CountryListBox(
    modifier: Modifier = Modifier,
    showPreselected: Boolean,
    preselectedCode: String,
    rows: List<Pair<String, String>>,
    onCountrySelected: (String) -> Unit
) {
    Box(modifier = modifier.fillMaxWidth()) {
        val listState = rememberLazyListState()

        // derivedStateOf recomposes only when the boolean flips, not on every scroll frame that
        // changes layoutInfo.
        val isAtBottom by remember {
            androidx.compose.runtime.derivedStateOf {
                val info = listState.layoutInfo
                val lastVisibleIndex = info.visibleItemsInfo.lastOrNull()?.index ?: -1
                // Both parts must hold: the last item is visible and its bottom edge lies inside
                // the viewport. For example, with 250 items, index 249 at offset 900 with size 48
                // and a viewport end of 960 gives 948 ≤ 960, so the fade hides. With no items, -1
                // ≥ -1 holds, but the missing last item makes the result false.
                lastVisibleIndex >= info.totalItemsCount - 1 &&
                    (info.visibleItemsInfo.lastOrNull()?.let { last ->
                        last.offset + last.size <= info.viewportEndOffset
                    } ?: false)
            }
        }

        // The 32dp side padding matches the search field's padding, so rows line up under it.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            if (showPreselected) {
                // Current location spotlight
                val header = CountryListBoxCurrentLocationHeader(preselectedCode, onCountrySelected)
                // The header has a fixed key so it cannot clash with the keys of the country rows.
                item(key = "preselected_header") { header(this) }
            }
            val row = CountryListBoxCountryRowContent(rows, onCountrySelected)
            // Count, key and content type are all built from the same rows list. Every index from
            // 0 to rows.size - 1 therefore refers to the same entry in each.
            items(
                count = rows.size,
                key = CountryListBoxKeyAtIndex(CountryListBoxCountryKey, rows),
                contentType = CountryListBoxContentTypeAtIndex(CountryListBoxNoContentType, rows)
            ) { index -> row(this, index) }
        }

        // Gradient fade at bottom
        if (!isAtBottom) {
            // Drawn over the list's last 40dp, fading from transparent to the sheet background, to
            // hint that more rows lie below.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(40.dp)
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                ThemeManager.background.copy(alpha = 0f),
                                ThemeManager.background
                            )
                        )
                    )
            )
        }
    }
}

// MARK: - Country Row

@Composable
internal fun CountryRow(
    alpha2: String,
    name: String,
    onClick: () -> Unit
) {
    // Clip comes before clickable, so the press ripple follows the rounded shape. Padding comes
    // after, so the vertical padding is part of the touch target.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(getPanelInnerRadius())
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        // The flag size matches the one in the trigger row.
        RemoteFlagView(alpha2, 20.dp)
        Text(
            text = name,
            style = CountryRowTextStyle.copy(color = ThemeManager.secondary),
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

// MARK: - Empty Results

@Composable
private fun EmptyResults(modifier: Modifier = Modifier) {
    // The centred message fills whatever height the weight modifier gives it, in place of the
    // list.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.questionnaire_no_results),
            style = TextStyle(fontSize = 16.sp, lineHeight = 24.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium),
            color = ThemeManager.surface1
        )
    }
}

// MARK: - Search Field

@Composable
private fun SearchField(
    value: String,
    onValueChange: (String) -> Unit
) {
    // One shape instance is used for the clip, background and border, so all three share the same
    // corners.
    val panelInnerRadius = getPanelInnerRadius()
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 0.dp)
            .clip(panelInnerRadius)
            .background(ThemeManager.surface2, panelInnerRadius)
            .border(2.dp, ThemeManager.surface2, panelInnerRadius)
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(36.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = ThemeManager.surface1
            )
        }
        Spacer(modifier = Modifier.width(4.dp))
        // Single-line input that uses the row text style, so typed text matches the list entries
        // in size.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = CountryRowTextStyle.copy(color = ThemeManager.pillText),
            singleLine = true,
            cursorBrush = SolidColor(ThemeManager.button1),
            decorationBox = { innerTextField ->
                Box {
                    // Placeholder while the query is empty
                    if (value.isEmpty()) {
                        // Drawn in the same Box as the input, only while the query is empty, so it
                        // disappears at the first character.
                        Text(
                            text = stringResource(R.string.questionnaire_country_search),
                            style = CountryRowTextStyle.copy(color = ThemeManager.placeholder)
                        )
                    }
                    // The actual editable text is drawn after the placeholder, so the cursor and
                    // text sit on top of it.
                    innerTextField()
                }
            }
        )
    }
}

// MARK: - Shape helpers

@Composable
private fun getTriggerButtonRadius() =
    androidx.compose.foundation.shape.RoundedCornerShape(ThemeManager.radiusButton)

/**
 * Uses the same theme button radius as the trigger, so the rows and search field have the
 * trigger's corner rounding.
 */
@Composable
private fun getPanelInnerRadius() =
    androidx.compose.foundation.shape.RoundedCornerShape(ThemeManager.radiusButton)

/**
 * The same theme colour as the search icon and the empty-results text.
 */
@Composable
private fun getGrabberColor() = ThemeManager.surface1

// MARK: - Typography helpers

@Composable
private fun getTriggerLabelStyle() =
    DiditTypography.body.copy(color = ThemeManager.pillText)

/**
 * Title style without a colour. The title Text sets its colour separately.
 */
private val SheetTitleStyle = TextStyle(
    fontSize = 16.sp,
    lineHeight = 24.sp,
    fontWeight = FontWeight.SemiBold,
    letterSpacing = (-0.4).sp
)

/**
 * Shared by the list rows and the search field. Each use copies it with its own colour.
 */
private val CountryRowTextStyle = TextStyle(
    fontSize = 14.sp,
    lineHeight = 20.sp,
    fontWeight = FontWeight.Normal
)

/**
 * Declared internal, unlike the other styles, so code elsewhere in the module can use it.
 */
internal val CurrentLocationLabelStyle = TextStyle(
    fontSize = 9.sp,
    lineHeight = 11.sp,
    fontWeight = FontWeight.Medium,
    letterSpacing = 0.18.sp
)
