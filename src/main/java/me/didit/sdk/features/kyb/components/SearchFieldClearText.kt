/*
 * Clear-button action that reports an empty string through the given onTextChange callback.
 */
package me.didit.sdk.features.kyb.components

internal class SearchFieldClearText(
    private val onTextChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onTextChange("")
    }
}
