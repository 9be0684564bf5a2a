/*
 * Wraps the code-check call as a suspending function object. The code is fixed when the object is
 * built, but the address is read from the coordinator only when it runs. The API's Result, holding
 * a next-step response on success, goes back to the caller unchanged.
 */
package me.didit.sdk.features.email

import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.core.network.VerificationApi

// Checks the entered code against the address currently entered in the coordinator.
internal class EmailCoordinatorVerifyCodeRequest(
    private val sessionToken: String,
    private val coordinator: EmailCoordinator,
    private val code: String,
    private val locale: String,
    private val deviceId: String,
) : suspend (CoroutineScope) -> Result<me.didit.sdk.models.NextStepResponse> {

    override suspend fun invoke(scope: CoroutineScope): Result<me.didit.sdk.models.NextStepResponse> {
        // The address is read at call time, so the check uses the address as it stands when the
        // request runs.
        val emailValue = coordinator.email.value
        return VerificationApi.emailVerifyCheck(
            sessionToken = sessionToken,
            email = emailValue,
            code = code,
            locale = locale,
            deviceId = deviceId,
        )
    }
}
