/*
 * Sends the SDK's KYB requests to the backend and turns the replies into typed models.
 * buildJsonRequest adds device fingerprint data to the JSON body and headers, and attaches the
 * session token. handleResponse turns a reply into a model or an ApiException, using
 * parseErrorMessage for failures. Every public endpoint passes its arguments to a request block
 * and runs it through runApiCall, so callers get a Result instead of an exception. The client and
 * Gson instances are created once and reused by every call.
 */
package me.didit.sdk.core.network

import com.google.gson.Gson
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybDocumentUploadResponse
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload
import me.didit.sdk.models.kyb.KybSearchPayload
import me.didit.sdk.models.kyb.KybSearchResponse
import me.didit.sdk.models.kyb.KybSelectPayload
import me.didit.sdk.models.kyb.KybSendPartyEmailPayload
import me.didit.sdk.models.kyb.KybSendPartyEmailResponse
import me.didit.sdk.models.kyb.KybSubmitPayload
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Low level, specific service for keeping the communication between SDK & backend
 */
internal object KybApi {

    /**
     * A connect timeout of 30 seconds and read and write timeouts of 60 seconds apply to every
     * request sent through this shared client.
     */
    internal val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * This Gson instance parses both successful replies into model classes and error bodies into
     * plain maps.
     */
    internal val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    /**
     * The body that is sent is the fingerprint-enriched string, so it can differ from jsonBody.
     * The fingerprint headers are added after Content-Type and Session-Token.
     */
    internal fun buildJsonRequest(url: String, jsonBody: String, sessionToken: String): Request {
        val context = DiditSdk.applicationContext
        val enriched = DeviceFingerprintTransport.enrichJsonString(jsonBody, context)
        return Request.Builder()
            .url(url)
            .post(enriched.toRequestBody(jsonMediaType))
            .addHeader("Content-Type", "application/json")
            .addHeader("Session-Token", sessionToken)
            .let { DeviceFingerprintTransport.addHeaders(it, context) }
            .build()
    }

    /**
     * The body is read once, before the status check, so the same text can be logged, parsed for
     * an error message or turned into the result. A non-success status throws ApiException with
     * the parsed message. A success with no body throws "Empty response body".
     */
    internal fun <T> handleResponse(response: okhttp3.Response, c: Class<T>): T {
        val body = response.body?.string()
        if (!response.isSuccessful) {
            if (SdkLogger.isEnabled()) {
                // The raw error body is logged only while SdkLogger is enabled.
                android.util.Log.e("DiditSDK", "[KybApi] Response ${response.code}: $body")
            }
            val message = parseErrorMessage(body, response.code)
            throw ApiException(response.code, message)
        }
        val json = body ?: throw ApiException(response.code, "Empty response body")
        return gson.fromJson(json, c)
    }

    /** Endpoint with an optional `node_id` query param. */
    internal fun kybUrl(base: String, nodeId: String?): String =
        if (nodeId.isNullOrBlank()) base
        else "$base?node_id=" + URLEncoder.encode(nodeId, "UTF-8")

    /**
     * Picks a readable message from an error body: non_field_errors, detail,
     * message, company_data, or else all fields; falls back to the status code.
     */
    @Suppress("UNCHECKED_CAST")
    private fun parseErrorMessage(body: String?, statusCode: Int): String {
        // With no body there is nothing to parse, so only the status code is reported.
        if (body == null) return "Request failed with status $statusCode"
        return try {
            // A body that is not a JSON object fails here or in the cast, and the catch below
            // returns the status-code fallback.
            val map = gson.fromJson(body, Map::class.java) as Map<String, Any?>
            when {
                // Keys are tried in order, and the first match wins. For example,
                // {"detail":"x","message":"y"} gives "x", and {"non_field_errors":["a","b"]} gives
                // "a, b".
                map["non_field_errors"] is List<*> ->
                    (map["non_field_errors"] as List<*>).joinToString(", ")
                map["detail"] is String -> map["detail"] as String
                map["message"] is String -> map["message"] as String
                // company_data is checked only after detail and message are absent or not strings.
                map["company_data"] is Map<*, *> ->
                    (map["company_data"] as Map<*, *>).entries
                        .joinToString("; ", transform = KybApiParseErrorMessageFormatCompanyDataEntry)
                else -> map.entries
                    .joinToString("; ", transform = KybApiParseErrorMessageFormatFieldEntry)
                    .ifBlank { "Request failed with status $statusCode" }
            }
        } catch (e: Exception) {
            "Request failed with status $statusCode"
        }
    }

    /** Runs the call and folds any failure into a [Result]. */
    internal suspend fun <T> runApiCall(block: suspend () -> T): Result<T> =
        try {
            // ApiException is caught before the general Exception, so HTTP errors and transport
            // failures are logged differently but both end up as Result.failure.
            Result.success(block())
        } catch (e: ApiException) {
            if (SdkLogger.isEnabled()) {
                android.util.Log.e("DiditSDK", "[KybApi] API error ${e.statusCode}: ${e.message}")
            }
            Result.failure(e)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                android.util.Log.e("DiditSDK", "[KybApi] Network error: ${e.message}")
            }
            Result.failure(e)
        }

    /**
     * nodeId defaults to null, so callers can leave it out.
     */
    suspend fun kybSearch(
        sessionToken: String,
        payload: KybSearchPayload,
        nodeId: String? = null,
    ): Result<KybSearchResponse> = runApiCall(KybApiKybSearchPostRequest(nodeId, payload, sessionToken))

    suspend fun kybSelect(
        sessionToken: String,
        payload: KybSelectPayload,
        nodeId: String? = null,
    ): Result<KybCheckResponse> = runApiCall(KybApiKybSelectPostRequest(nodeId, payload, sessionToken))

    suspend fun kybSubmit(
        sessionToken: String,
        payload: KybSubmitPayload,
        nodeId: String? = null,
    ): Result<NextStepResponse> = runApiCall(KybApiKybSubmitPostRequest(nodeId, payload, sessionToken))

    suspend fun kybSearchStatus(
        sessionToken: String,
        nodeId: String? = null,
    ): Result<KybSearchResponse> = runApiCall(KybApiKybSearchStatusGetRequest(nodeId, sessionToken))

    suspend fun kybSubmitKeyPeople(
        sessionToken: String,
        payload: KybKeyPeopleSubmitPayload,
        nodeId: String? = null,
    ): Result<NextStepResponse> =
        runApiCall(KybApiKybSubmitKeyPeoplePostRequest(nodeId, payload, sessionToken))

    /**
     * This is the only endpoint here without a nodeId parameter.
     */
    suspend fun kybSendPartyEmail(
        sessionToken: String,
        payload: KybSendPartyEmailPayload,
    ): Result<KybSendPartyEmailResponse> = runApiCall(KybApiKybSendPartyEmailPostRequest(payload, sessionToken))

    /**
     * Uploads the given files along with an optional locale and nodeId through a multipart
     * request, wrapped in a Result like the other endpoints.
     */
    suspend fun kybUploadDocuments(
        sessionToken: String,
        files: List<File>,
        nodeId: String? = null,
        locale: String? = null,
    ): Result<KybDocumentUploadResponse> =
        runApiCall(KybApiKybUploadDocumentsMultipartRequest(files, locale, nodeId, sessionToken))
}
