package me.didit.sdk.features.document.components

// Clears the search text.
internal class CountrySelectionModalSearchFieldClosure1x1x3x1(
    private val onTextChange: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        onTextChange("")
    }
}
