/*
 * Function0 that, on each call, passes the showLanguagesModal state and false to
 * setShowLanguagesModal.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

internal class PoaSelectionScreenHideLanguagesModal(
    private val showLanguagesModal: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        setShowLanguagesModal(showLanguagesModal, false)
    }
}
