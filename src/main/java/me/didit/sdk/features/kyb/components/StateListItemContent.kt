/*
 * Renders the state row at a list index, marked selected by code, and passes that row's state to
 * onStateSelected on tap.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.didit.sdk.features.kyb.UsState

class StateListItemContent(
    private val items: List<UsState>,
    private val selectedStateCode: String,
    private val onStateSelected: (UsState) -> Unit,
) { // the lazy item content: a @Composable class cannot implement the function type
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val state = items[index]
        // Only the selection is uppercased, so "ca" matches a code stored as "CA", but a lowercase
        // code in items never matches.
        val isSelected = state.code == selectedStateCode.uppercase()
        StateListItem(
            state = state,
            isSelected = isSelected,
            onClick = { onStateSelected(state) },
        )
    }
}
