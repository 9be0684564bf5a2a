/*
 * Posts a KYB search payload as JSON to the search endpoint, scoped to the optional node by
 * KybApi.kybUrl. The reply is parsed as KybSearchResponse by KybApi's shared handler.
 */
package me.didit.sdk.core.network

import me.didit.sdk.models.kyb.KybSearchPayload
import me.didit.sdk.models.kyb.KybSearchResponse

/**
 * Execute a KYB company search.
 *
 * Endpoint: /v1/kyb/search/
 */
internal class KybApiKybSearchPostRequest(
    private val nodeId: String?,
    private val payload: KybSearchPayload,
    private val sessionToken: String
) : suspend () -> KybSearchResponse {
    override suspend fun invoke(): KybSearchResponse {
        val url = KybApi.kybUrl(ApiConfig.url("/v1/kyb/search/"), nodeId)
        val json = KybApi.gson.toJson(payload)
        val request = KybApi.buildJsonRequest(url, json, sessionToken)
        // execute is synchronous and blocks the invoking thread. This suspend function does not
        // switch dispatchers itself.
        val response = KybApi.okHttpClient.newCall(request).execute()
        return KybApi.handleResponse(response, KybSearchResponse::class.java)
    }
}
