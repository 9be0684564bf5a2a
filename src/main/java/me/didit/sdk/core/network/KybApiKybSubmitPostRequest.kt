/*
 * Posts the company data as JSON to the submit endpoint for the optional node. The reply is parsed
 * as a NextStepResponse through KybApi's shared request and response helpers.
 */
package me.didit.sdk.core.network

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.kyb.KybSubmitPayload

/**
 * Submit KYB company data.
 *
 * Endpoint: /v1/kyb/submit/
 */
internal class KybApiKybSubmitPostRequest(
    private val nodeId: String?,
    private val payload: KybSubmitPayload,
    private val sessionToken: String
) : suspend () -> NextStepResponse {
    override suspend fun invoke(): NextStepResponse {
        val url = KybApi.kybUrl(ApiConfig.url("/v1/kyb/submit/"), nodeId)
        val json = KybApi.gson.toJson(payload)
        val request = KybApi.buildJsonRequest(url, json, sessionToken)
        // A blocking call on the invoking thread.
        val response = KybApi.okHttpClient.newCall(request).execute()
        return KybApi.handleResponse(response, NextStepResponse::class.java)
    }
}
