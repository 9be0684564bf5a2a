/*
 * Calls openAddEditor with the representative section. The editing index, editor section and
 * visibility states it receives are the same ones the edit, save and close actions use.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.kyb.components.PartySection

/** Opens the editor to add a new representative. */
internal class KeyPeopleConfirmationScreenAddNewRepresentative(
    private val editingIndex: MutableState<Int>,
    private val editorSection: MutableState<PartySection>,
    private val showEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openAddEditor(editingIndex, editorSection, showEditor, PartySection.REPRESENTATIVE)
    }
}
