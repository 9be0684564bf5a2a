package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybKeyPersonInput

/** Adds a copy of the given party as a UBO. */
internal class KeyPeopleConfirmationScreenAddExistingAsUbo(
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>,
) : (KybKeyPersonInput) -> Unit {
    override fun invoke(person: KybKeyPersonInput) {
        // The original entry is kept, and the copy is appended under the UBO section.
        keyPeople.add(clonePartyForSection(person, PartySection.UBO))
    }
}
