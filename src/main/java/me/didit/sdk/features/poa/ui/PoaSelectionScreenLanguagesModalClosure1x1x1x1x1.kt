package me.didit.sdk.features.poa.ui

internal class PoaSelectionScreenLanguagesModalClosure1x1x1x1x1(
    private val onDismiss: () -> Unit,
) : Function0<Unit> {

    override fun invoke() {
        onDismiss()
    }
}
