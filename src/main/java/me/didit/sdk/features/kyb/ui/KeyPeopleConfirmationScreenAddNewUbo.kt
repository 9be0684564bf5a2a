/*
 * Calls openAddEditor with the UBO section. The editing index, section and visibility states it
 * receives are shared with the edit, save and close actions.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.kyb.components.PartySection

/** Opens the editor to add a new UBO. */
internal class KeyPeopleConfirmationScreenAddNewUbo(
    private val editingIndex: MutableState<Int>,
    private val editorSection: MutableState<PartySection>,
    private val showEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openAddEditor(editingIndex, editorSection, showEditor, PartySection.UBO)
    }
}
