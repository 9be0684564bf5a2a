/*
 * Checks every party with validatePartyInput in list order. Only when all of them pass does it
 * copy the list into a KybKeyPeopleSubmitPayload and launch the submit on the given scope. The
 * index of a failing party is written to the shared invalid-party state, which the edit actions
 * reset to -1.
 */
package me.didit.sdk.features.kyb.ui

import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybRoleSettingRaw

// Validates every party before submitting; the first invalid one is flagged and reported in a toast.
internal class KeyPeopleConfirmationScreenValidateAndSubmit(
    private val coordinator: KybCoordinator,
    private val keyPeople: MutableList<KybKeyPersonInput>,
    private val roleSettings: List<KybRoleSettingRaw>?,
    private val context: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val invalidPartyIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Clears the coordinator error and the highlight first, so results from an earlier attempt
        // do not linger after this one.
        coordinator.clearError()
        invalidPartyIndex.value = -1
        // A non-null result from validatePartyInput is the failure reason. indexOfFirst yields -1
        // when every party passes; for example, [valid, invalid, invalid] gives 1.
        val firstInvalid = keyPeople.indexOfFirst { validatePartyInput(it, roleSettings) != null }
        if (firstInvalid >= 0) {
            invalidPartyIndex.value = firstInvalid
            val p = keyPeople[firstInvalid]
            // Validation runs again for that single party to get its message; orEmpty satisfies
            // the nullable return type.
            val reason = validatePartyInput(p, roleSettings).orEmpty()
            val label = p.fullName ?: p.companyName ?: "Untitled"
            Toast.makeText(context, "$label: $reason", Toast.LENGTH_LONG).show()
            return
        }
        // toList builds a new list, so adding or removing parties afterwards does not change the
        // list in the payload.
        val payload = KybKeyPeopleSubmitPayload(parties = keyPeople.toList())
        scope.launch(block = KeyPeopleConfirmationScreenSubmitKeyPeople(coordinator, payload))
    }
}
