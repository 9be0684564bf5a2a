/*
 * Finds the tapped party's position in the key-people list with indexOfParty and passes that
 * position and the shareholder section to openEditEditor. The editing index set this way is what
 * SaveEditedParty later uses to overwrite that entry.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybKeyPersonInput

/** Opens the editor for an existing shareholder party and clears the invalid-party highlight. */
internal class KeyPeopleConfirmationScreenEditShareholder(
    private val invalidPartyIndex: MutableState<Int>,
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>,
    private val editingIndex: MutableState<Int>,
    private val editorSection: MutableState<PartySection>,
    private val showEditor: MutableState<Boolean>,
) : (KybKeyPersonInput) -> Unit {
    override fun invoke(person: KybKeyPersonInput) {
        // -1 means no invalid party. ValidateAndSubmit resets to this same value before it
        // searches for a failing party.
        invalidPartyIndex.value = -1
        openEditEditor(
            editingIndex,
            editorSection,
            showEditor,
            indexOfParty(keyPeople, person),
            PartySection.SHAREHOLDER,
        )
    }
}
