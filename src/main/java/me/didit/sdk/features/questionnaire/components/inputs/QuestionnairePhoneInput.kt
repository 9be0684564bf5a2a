/*
 * Renders a phone-number question as one row: a country button showing the flag and calling code,
 * then a text field for the number. Tapping the button toggles a popup list of countries, placed
 * under the row and sized to its measured width. The list has a search box. A chosen code goes to
 * QuestionnairePhoneInputSelectCountry, along with onPhoneChange, the current phone and the
 * open-state holder. Typing in the number field sends a copy of the phone with only the number
 * replaced.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.session.PhoneNumberData
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Shared by the number field, the search box and the list rows; each caller adds its own colour
 * through copy.
 */
private val FieldTextStyle: TextStyle = TextStyle(
    fontSize = 14.sp,
    fontWeight = FontWeight.Normal,
    lineHeight = 20.sp
)

@Composable
fun QuestionnairePhoneInput(
    question: QuestionnaireQuestion,
    phone: PhoneNumberData,
    onPhoneChange: (PhoneNumberData) -> Unit,
) {
    // The MutableState object is kept by itself so it can be passed whole to the selection
    // callback. The delegated var below reads and writes the same state.
    val showDropdownState = remember { mutableStateOf(false) }
    var showDropdown by showDropdownState
    // The row's size in pixels, recorded after layout. It stays IntSize.Zero until the first
    // measurement, and the popup waits on it.
    var rowSize by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current

    // The popup is a child of this Box, so its offset is measured from the Box's top-left corner.
    Box(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { rowSize = it.size },
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            PhoneCountryTrigger(
                phone = phone,
                isOpen = showDropdown,
                onClick = { showDropdown = !showDropdown }
            )

            // If the question has no placeholder, the field falls back to the string resource.
            PhoneNumberField(
                value = phone.number,
                onValueChange = { onPhoneChange(phone.copy(number = it)) },
                placeholder = question.placeholder ?: stringResource(R.string.phone_placeholder),
                modifier = Modifier.weight(1f)
            )
        }

        // Skips the popup until the row has a real width. Otherwise a toggle before the first
        // layout would open a list 0dp wide.
        if (showDropdown && rowSize.width > 0) {
            // The list opens just below the input row
            val dropdownOffset = IntOffset(0, with(density) { 8.dp.roundToPx() } + rowSize.height)
            // Example at density 2: 8.dp is 16px, and a row 96px tall puts the popup 112px down. A
            // focusable popup takes keyboard input for its search box. Back or an outside tap
            // calls onDismissRequest, which closes the list.
            Popup(
                offset = dropdownOffset,
                onDismissRequest = { showDropdown = false },
                properties = PopupProperties(focusable = true)
            ) {
                PhoneCountryDropdown(
                    width = with(density) { rowSize.width.toDp() },
                    selectedAlpha2 = phone.countryCode,
                    onSelect = QuestionnairePhoneInputSelectCountry(
                        onPhoneChange,
                        phone,
                        showDropdownState
                    )
                )
            }
        }
    }
}

@Composable
private fun PhoneCountryTrigger(
    phone: PhoneNumberData,
    isOpen: Boolean,
    onClick: () -> Unit,
) {
    val fieldButtonRadius = getFieldButtonRadius()
    // The border shows only while the list is open; when closed, it is transparent.
    val borderColor = if (isOpen) ThemeManager.surface2 else Color.Transparent
    // Turns the chevron from 0 to -180 degrees on opening and back on closing, so it points up
    // while the list is shown.
    val chevronRotation by animateFloatAsState(
        targetValue = if (isOpen) -180f else 0f,
        label = "phone_chevron_rotate"
    )
    val manager = ThemeManager
    Row(
        modifier = Modifier
            .height(48.dp)
            .clip(fieldButtonRadius)
            .background(manager.surface2)
            .border(1.dp, borderColor, fieldButtonRadius)
            .clickable(onClick = onClick)
            .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An empty country code shows the "US" flag, and an empty calling code shows "+1". For
            // example, "44" shows "+44". These fallbacks are only displayed; the phone value
            // itself is not changed.
            RemoteFlagView(phone.countryCode.ifEmpty { "US" }, 20.dp)

            Text(
                text = "+${phone.callingCode.ifEmpty { "1" }}",
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = getTriggerLabelStyle()
            )
        }

        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .rotate(chevronRotation),
            tint = manager.pillText
        )
    }
}

@Composable
private fun PhoneNumberField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val fieldButtonRadius = getFieldButtonRadius()
    val manager = ThemeManager
    // Built fresh on every composition from the shared style and the theme's text colour.
    val textStyle = FieldTextStyle.copy(color = manager.pillText)

    Box(
        modifier = modifier
            .height(48.dp)
            .clip(fieldButtonRadius)
            .background(manager.surface2)
            .border(2.dp, manager.surface2, fieldButtonRadius)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = textStyle,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
            cursorBrush = SolidColor(manager.pillText),
            decorationBox = { innerTextField ->
                Box {
                    // The placeholder sits under the real text field in the same Box and shows
                    // only while the number is empty. innerTextField is always drawn, so the
                    // cursor stays visible.
                    if (value.isEmpty()) {
                        Text(text = placeholder, style = textStyle.copy(color = ThemeManager.placeholder))
                    }
                    innerTextField()
                }
            }
        )
    }
}

@Composable
internal fun PhoneCountryDropdown(
    width: Dp,
    selectedAlpha2: String,
    onSelect: (String) -> Unit,
) {
    // Held only while the dropdown is in composition. Each time the popup opens, the search starts
    // empty.
    var searchText by remember { mutableStateOf("") }
    val fieldButtonRadius = getFieldButtonRadius()
    // Built once per time the dropdown enters composition, from the ISO country list. Countries
    // with no calling code (a null from alpha2ToCallingCode) are left out. Labels read "Name
    // (+code)" and are sorted by that text, so the list is in name order.
    val options = remember {
        Locale.getISOCountries()
            .mapNotNull { alpha2 ->
                val calling = CountryUtils.alpha2ToCallingCode(alpha2) ?: return@mapNotNull null
                val name = CountryUtils.getCountryName(alpha2)
                PhoneCountryOption(alpha2, calling, "$name (+$calling)")
            }
            .sortedBy { it.dropdownLabel }
    }
    // Re-filtered only when the search text changes. The match ignores case and runs against the
    // whole label, so typing digits finds calling codes as well as names. For example, "44"
    // matches every label whose code contains 44.
    val filtered = remember(searchText, options) {
        if (searchText.isEmpty()) options
        else options.filter { it.dropdownLabel.contains(searchText, ignoreCase = true) }
    }

    val manager = ThemeManager

    // The list is at most 250dp tall; a longer list scrolls inside the LazyColumn. The shadow
    // comes before the clip so it is drawn outside the rounded shape rather than cut off.
    Box(
        modifier = Modifier
            .width(width)
            .heightIn(max = 250.dp)
            .shadow(6.dp, fieldButtonRadius)
            .clip(fieldButtonRadius)
            .background(manager.surface2)
            .border(1.dp, manager.surface2, fieldButtonRadius)
            .padding(8.dp)
    ) {
        // The search row keeps its natural height, and the LazyColumn's weight gives it whatever
        // height is left inside the capped box.
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .padding(start = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = manager.surface1
                    )
                }

                BasicTextField(
                    value = searchText,
                    onValueChange = { searchText = it },
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp),
                    textStyle = FieldTextStyle.copy(color = manager.pillText),
                    singleLine = true,
                    cursorBrush = SolidColor(manager.button1),
                    decorationBox = { innerTextField ->
                        Box {
                            if (searchText.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.common_search),
                                    style = FieldTextStyle.copy(color = ThemeManager.placeholder)
                                )
                            }
                            innerTextField()
                        }
                    }
                )
            }
            Spacer(Modifier.height(4.dp))
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // The item content, key and content type are all built from the same filtered
                // list. This keeps each index that items hands out in line with the option it
                // stands for, even after a search.
                val row = PhoneCountryDropdownOptionRowContent(filtered, selectedAlpha2, onSelect)
                items(
                    count = filtered.size,
                    key = PhoneCountryDropdownKeyAtIndex(PhoneCountryDropdownOptionKey, filtered),
                    contentType = PhoneCountryDropdownContentTypeAtIndex(PhoneCountryDropdownNoContentType, filtered)
                ) { index -> row(this, index) }
            }
        }
    }
}

/**
 * Draws one country row: the flag from the option's code, then its label, cut with an ellipsis on
 * a single line.
 */
@Composable
internal fun PhoneCountryListItem(
    option: PhoneCountryOption,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val manager = ThemeManager
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) manager.pillText.copy(alpha = 0.06f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RemoteFlagView(option.code, 20.dp)

        Text(
            text = option.dropdownLabel,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = FieldTextStyle.copy(color = manager.pillText)
        )
    }
}

/**
 * Builds the shape from the theme's button radius on each call. The trigger, the number field and
 * the dropdown all use it, so their corners match.
 */
@Composable
private fun getFieldButtonRadius(): RoundedCornerShape = RoundedCornerShape(ThemeManager.radiusButton)

/**
 * The trigger's code label uses 17sp over a 24sp line, larger than the 14sp text in the fields and
 * list rows.
 */
@Composable
private fun getTriggerLabelStyle(): TextStyle = TextStyle(
    color = ThemeManager.pillText,
    fontSize = 17.sp,
    fontWeight = FontWeight.Normal,
    lineHeight = 24.sp
)
