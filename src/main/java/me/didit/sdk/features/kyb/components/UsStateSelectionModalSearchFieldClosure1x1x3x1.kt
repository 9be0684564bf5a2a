package me.didit.sdk.features.kyb.components

internal class UsStateSelectionModalSearchFieldClosure1x1x3x1(
    private val onTextChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onTextChange("")
    }
}
