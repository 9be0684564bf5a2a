package me.didit.sdk.core.network

import me.didit.sdk.DiditSdk
import me.didit.sdk.models.kyb.KybSendPartyEmailPayload
import me.didit.sdk.models.kyb.KybSendPartyEmailResponse

/**
 * Send an email to a KYB party.
 *
 * Endpoint: /v1/kyb/send-party-email/
 */
internal class KybApiKybSendPartyEmailPostRequest(
    private val payload: KybSendPartyEmailPayload,
    private val sessionToken: String
) : suspend () -> KybSendPartyEmailResponse {
    override suspend fun invoke(): KybSendPartyEmailResponse {
        // Fall back to the SDK language when the payload has no locale.
        val effective = if (payload.locale == null) {
            // copy leaves the caller's payload untouched.
            payload.copy(locale = DiditSdk.languageCode)
        } else {
            payload
        }
        // Unlike the other KYB calls, this URL is not passed through kybUrl and carries no node
        // id.
        val url = ApiConfig.url("/v1/kyb/send-party-email/")
        val json = KybApi.gson.toJson(effective)
        val request = KybApi.buildJsonRequest(url, json, sessionToken)
        val response = KybApi.okHttpClient.newCall(request).execute()
        return KybApi.handleResponse(response, KybSendPartyEmailResponse::class.java)
    }
}
