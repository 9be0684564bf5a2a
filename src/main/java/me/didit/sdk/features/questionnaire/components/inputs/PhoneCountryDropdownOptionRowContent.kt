/*
 * Renders the dropdown row at a given index. The row is marked selected when its code equals
 * selectedAlpha2, and it gets a click action that reports the option's code through onSelect.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PhoneCountryDropdownOptionRowContent(
    private val items: List<PhoneCountryOption>,
    private val selectedAlpha2: String,
    private val onSelect: (String) -> Unit,
) { // the lazy item content: a @Composable class cannot implement the function type
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val selected = item.code == selectedAlpha2
        // Remembered per onSelect and item so that recompositions reuse the same click object.
        val onClick = remember(onSelect, item) { SelectCountryAction(onSelect, item) }
        PhoneCountryListItem(item, selected, onClick)
    }
}
