/*
 * Posts the collected key people as JSON to the key-people endpoint for the optional node. The
 * reply is parsed as a NextStepResponse through KybApi's shared request and response helpers.
 */
package me.didit.sdk.core.network

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload

/**
 * Submit key people collected for KYB.
 *
 * Endpoint: /v1/kyb/key-people/
 */
internal class KybApiKybSubmitKeyPeoplePostRequest(
    private val nodeId: String?,
    private val payload: KybKeyPeopleSubmitPayload,
    private val sessionToken: String
) : suspend () -> NextStepResponse {
    override suspend fun invoke(): NextStepResponse {
        val url = KybApi.kybUrl(ApiConfig.url("/v1/kyb/key-people/"), nodeId)
        val json = KybApi.gson.toJson(payload)
        val request = KybApi.buildJsonRequest(url, json, sessionToken)
        // A blocking call on the invoking thread.
        val response = KybApi.okHttpClient.newCall(request).execute()
        return KybApi.handleResponse(response, NextStepResponse::class.java)
    }
}
