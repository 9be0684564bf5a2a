/*
 * Wraps a no-argument callback as a Function0 whose invoke just forwards to it.
 */
package me.didit.sdk.features.poa.ui

internal class LanguagesModalDismiss(
    private val onDismiss: () -> Unit,
) : Function0<Unit> {

    override fun invoke() {
        onDismiss()
    }
}
