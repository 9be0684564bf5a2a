/*
 * Posts the chosen company as JSON to the select endpoint for the optional node and parses the
 * reply as KybCheckResponse. Building the request and handling errors are left to KybApi's shared
 * helpers.
 */
package me.didit.sdk.core.network

import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybSelectPayload

/**
 * Select a company from registry search results.
 *
 * Endpoint: /v1/kyb/select/
 */
internal class KybApiKybSelectPostRequest(
    private val nodeId: String?,
    private val payload: KybSelectPayload,
    private val sessionToken: String
) : suspend () -> KybCheckResponse {
    override suspend fun invoke(): KybCheckResponse {
        val url = KybApi.kybUrl(ApiConfig.url("/v1/kyb/select/"), nodeId)
        val json = KybApi.gson.toJson(payload)
        val request = KybApi.buildJsonRequest(url, json, sessionToken)
        // A blocking call on the invoking thread.
        val response = KybApi.okHttpClient.newCall(request).execute()
        return KybApi.handleResponse(response, KybCheckResponse::class.java)
    }
}
