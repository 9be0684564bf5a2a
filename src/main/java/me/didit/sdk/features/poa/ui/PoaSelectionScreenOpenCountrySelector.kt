/*
 * Callback that calls setShowCountrySelector with true only when needsCountrySelection is true;
 * otherwise invoking it does nothing.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

internal class PoaSelectionScreenOpenCountrySelector(
    private val needsCountrySelection: Boolean,
    private val showCountrySelector: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        // The flag is fixed when the instance is built, so a changed flag needs a new instance.
        if (needsCountrySelection) {
            setShowCountrySelector(showCountrySelector, true)
        }
    }
}
