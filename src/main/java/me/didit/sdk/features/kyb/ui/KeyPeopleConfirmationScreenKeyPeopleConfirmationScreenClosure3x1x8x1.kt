package me.didit.sdk.features.kyb.ui

import N0.v_2
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybKeyPersonInput

/** Removes a shareholder party. */
internal class KeyPeopleConfirmationScreenKeyPeopleConfirmationScreenClosure3x1x8x1(
    private val keyPeople: SnapshotStateList<KybKeyPersonInput>,
    private val removedPartySections: v_2,
    private val invalidPartyIndex: MutableState<Int>,
) : (KybKeyPersonInput) -> Unit {
    override fun invoke(person: KybKeyPersonInput) {
        handleRemove(keyPeople, removedPartySections, invalidPartyIndex, person, PartySection.SHAREHOLDER)
    }
}
