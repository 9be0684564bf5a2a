/*
 * Click handler for the skip button: marks a skip as running and clears the previous error.
 */
package me.didit.sdk.features.nfc.ui

import androidx.compose.runtime.MutableState

internal class NfcUnavailableScreenStartSkip(
    private val isSkipping: MutableState<Boolean>,
    private val skipError: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        isSkipping.value = true
        skipError.value = null
    }
}
