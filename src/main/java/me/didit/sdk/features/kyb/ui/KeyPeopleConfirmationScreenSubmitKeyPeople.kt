/*
 * Suspending block handed to scope.launch. It ignores the scope it receives and calls
 * coordinator.submitKeyPeople with the payload captured when it was constructed.
 */
package me.didit.sdk.features.kyb.ui

import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload

/** Submits the confirmed key people through the coordinator. */
internal class KeyPeopleConfirmationScreenSubmitKeyPeople(
    private val coordinator: KybCoordinator,
    private val payload: KybKeyPeopleSubmitPayload,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        coordinator.submitKeyPeople(payload)
    }
}
