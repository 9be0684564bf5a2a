/*
 * Gets the KYB search status for the optional node and parses it as KybSearchResponse. Unlike the
 * JSON posts, it builds the GET request itself, adding the Session-Token header and then the
 * device fingerprint headers from DeviceFingerprintTransport.
 */
package me.didit.sdk.core.network

import me.didit.sdk.DiditSdk
import me.didit.sdk.models.kyb.KybSearchResponse
import okhttp3.Request

/**
 * Fetch the current KYB search status.
 *
 * GET /v1/kyb/search/status/
 */
internal class KybApiKybSearchStatusGetRequest(
    private val nodeId: String?,
    private val sessionToken: String
) : suspend () -> KybSearchResponse {
    override suspend fun invoke(): KybSearchResponse {
        val context = DiditSdk.applicationContext
        val requestBuilder = Request.Builder()
            .url(KybApi.kybUrl(ApiConfig.url("/v1/kyb/search/status/"), nodeId))
            .get()
            .addHeader("Session-Token", sessionToken)
        val request = DeviceFingerprintTransport.addHeaders(requestBuilder, context).build()
        // A blocking call on the invoking thread.
        val response = KybApi.okHttpClient.newCall(request).execute()
        return KybApi.handleResponse(response, KybSearchResponse::class.java)
    }
}
