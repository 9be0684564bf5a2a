/*
 * Function0 that, on each call, passes the showCountrySelector state and false to
 * setShowCountrySelector.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

internal class PoaSelectionScreenHideCountrySelector(
    private val showCountrySelector: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        setShowCountrySelector(showCountrySelector, false)
    }
}
