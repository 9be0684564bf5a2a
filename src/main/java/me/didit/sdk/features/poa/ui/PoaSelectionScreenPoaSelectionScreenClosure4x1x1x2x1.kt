package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

internal class PoaSelectionScreenPoaSelectionScreenClosure4x1x1x2x1(
    private val needsCountrySelection: Boolean,
    private val showCountrySelector: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        if (needsCountrySelection) {
            setShowCountrySelector(showCountrySelector, true)
        }
    }
}
