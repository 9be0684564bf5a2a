/*
 * Posts the phone number, code and locale as JSON to the verify-check endpoint through
 * VerificationApi, which also takes the session token and device id. The HTTP call blocks the
 * thread that invokes it.
 */
package me.didit.sdk.core.network

import me.didit.sdk.models.NextStepResponse

/** Sends the phone verification code check and parses the next step from the response. */
internal class VerificationApiPhoneVerifyCheckPostRequest(
    private val phoneNumber: String,
    private val code: String,
    private val locale: String,
    private val sessionToken: String,
    private val deviceId: String
) : suspend () -> NextStepResponse {

    override suspend fun invoke(): NextStepResponse {
        // The keys are the snake_case field names sent in the request body.
        val map = mapOf(
            "phone_number" to phoneNumber,
            "code" to code,
            "locale" to locale,
        )
        val api = VerificationApi
        val request = api.buildJsonRequest(ApiConfig.url("/v1/phone/verify/check/"), map, sessionToken, deviceId)
        return api.handleResponse(VerificationApi.okHttpClient.newCall(request).execute(), NextStepResponse::class.java)
    }
}
