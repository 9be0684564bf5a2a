/*
 * Forwards removal of a UBO to handleRemove. It passes the key-people list, the String-keyed map
 * of removed sections and the invalid-party index, so these states change together.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybKeyPersonInput

/** Removes a UBO party. */
internal class KeyPeopleConfirmationScreenRemoveUbo(
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>,
    private val removedPartySections: SnapshotStateMap<String, Set<PartySection>>,
    private val invalidPartyIndex: MutableState<Int>,
) : (KybKeyPersonInput) -> Unit {
    override fun invoke(person: KybKeyPersonInput) {
        // Only the UBO constant differs from the other remove actions.
        handleRemove(keyPeople, removedPartySections, invalidPartyIndex, person, PartySection.UBO)
    }
}
