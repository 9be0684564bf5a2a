/*
 * Saves the editor's result into the key-people list and then closes the editor.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.models.kyb.KybKeyPersonInput

internal class KeyPeopleConfirmationScreenSaveEditedParty(
    private val keyPeople: MutableList<KybKeyPersonInput>,
    private val editingIndex: MutableState<Int>,
    private val showEditor: MutableState<Boolean>,
) : (KybKeyPersonInput) -> Unit {
    override fun invoke(person: KybKeyPersonInput) {
        // A non-negative editingIndex replaces the entry at that position in place. A negative
        // value, such as -1, appends the party as a new entry.
        if (editingIndex.value >= 0) {
            keyPeople[editingIndex.value] = person
        } else {
            keyPeople.add(person)
        }
        showEditor.value = false
    }
}
