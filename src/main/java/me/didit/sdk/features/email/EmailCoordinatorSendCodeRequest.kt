/*
 * Wraps the send-code call as a suspending function object that a caller can hold and run later.
 * The address is taken from the coordinator only when the object is invoked.
 */
package me.didit.sdk.features.email

import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.core.network.VerificationApi

// Sends a verification code to the address currently entered in the coordinator.
internal class EmailCoordinatorSendCodeRequest(
    private val sessionToken: String,
    private val coordinator: EmailCoordinator,
    private val locale: String,
    private val deviceId: String,
) : suspend (CoroutineScope) -> Result<me.didit.sdk.core.network.EmailVerifyResponse> {

    override suspend fun invoke(scope: CoroutineScope): Result<me.didit.sdk.core.network.EmailVerifyResponse> {
        // The address is read here rather than when the object is built, so edits made after
        // construction are sent.
        val emailValue = coordinator.email.value
        // The API's Result is returned unchanged for the caller to unwrap.
        return VerificationApi.emailVerify(
            sessionToken = sessionToken,
            email = emailValue,
            locale = locale,
            deviceId = deviceId,
        )
    }
}
