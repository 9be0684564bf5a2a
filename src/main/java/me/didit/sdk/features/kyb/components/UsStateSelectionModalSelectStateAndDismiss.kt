/*
 * Row-selection callback that reports the chosen state, then closes the sheet, in that order.
 */
package me.didit.sdk.features.kyb.components

import me.didit.sdk.features.kyb.UsState

internal class UsStateSelectionModalSelectStateAndDismiss(
    private val onStateSelected: (UsState) -> Unit,
    private val onDismiss: () -> Unit,
) : (UsState) -> Unit {
    override fun invoke(state: UsState) {
        onStateSelected(state)
        onDismiss()
    }
}
