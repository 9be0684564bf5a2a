/*
 * Sends the NFC step of a verification session to the backend, either as a skip or as an upload of
 * chip data, and returns the server's next-step reply. Both suspend functions switch to the IO
 * dispatcher and build a JSON body enriched with device fingerprint data. They attach the session
 * token and fingerprint headers, run a blocking call on one shared OkHttp client, then check the
 * HTTP status, the body's presence and the parsed valid flag, in that order. Any failed check
 * throws NfcApiException, carrying the server's "detail" text when extractErrorDetail can read it.
 */
package me.didit.sdk.features.nfc

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.nfc.models.NfcDataGroups
import me.didit.sdk.features.nfc.models.NfcReadResult
import me.didit.sdk.models.NextStepResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal object NfcApiClient {

    /**
     * One Gson instance serves both requests, for serializing bodies and for parsing replies.
     */
    private val gson = Gson()
    /**
     * A single client is reused by both calls so connections can be pooled; reads and writes get
     * twice the connect timeout.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private const val SKIP_ENDPOINT = "/v1/kyc/epassport/skip/"

    /**
     * Runs on Dispatchers.IO because execute() blocks the calling thread until the reply arrives.
     */
    suspend fun skipNfc(sessionToken: String, context: Context): NextStepResponse = withContext(Dispatchers.IO) {
        val url = ApiConfig.url(SKIP_ENDPOINT)
        val locale = DiditSdk.languageCode
        // The payload starts with the locale alone, and the fingerprint fields are merged in
        // before it is serialized.
        val payload = DeviceFingerprintTransport.enrichJsonPayload(mapOf("locale" to locale), context)
        val jsonBody = gson.toJson(payload)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

        val request = DeviceFingerprintTransport
            .addHeaders(
                Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Session-Token", sessionToken)
                    .addHeader("Content-Type", "application/json"),
                context
            )
            .build()

        if (SdkLogger.isEnabled()) Log.d("DiditSDK", "[NfcApiClient] Skipping NFC at $url")

        val response = okHttpClient.newCall(request).execute()
        // The body is read only once, since string() consumes the stream, and that one value
        // serves both error extraction and parsing.
        val responseBody = response.body?.string()

        if (!response.isSuccessful) {
            // For example, a 400 reply with {"detail":"x"} throws "x" with code 400, while a 500
            // reply with an HTML body throws "NFC skip failed (500)".
            val detail = extractErrorDetail(responseBody) ?: "NFC skip failed (${response.code})"
            if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[NfcApiClient] Skip failed: $detail")
            throw NfcApiException(detail, response.code)
        }

        if (responseBody == null) {
            if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[NfcApiClient] Empty response body")
            // Code 0 marks failures that have no HTTP status of their own.
            throw NfcApiException("Empty response", 0)
        }

        val result = gson.fromJson(responseBody, NextStepResponse::class.java)
        // A 2xx reply still fails here when the parsed valid flag is false.
        if (!result.valid) {
            if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[NfcApiClient] Skip response invalid")
            throw NfcApiException("Invalid response", 0)
        }

        if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[NfcApiClient] Skip successful, next step: ${result.nextStepEnum}")
        result
    }

    private const val ENDPOINT = "/v1/kyc/epassport/"

    suspend fun uploadNfc(
        sessionToken: String,
        nfcData: NfcReadResult,
        context: Context
    ): NextStepResponse = withContext(Dispatchers.IO) {
        val url = ApiConfig.url(ENDPOINT)

        // Map lookups return null for absent keys, so any group the reader did not return reaches
        // the constructor as null.
        val dataGroups = NfcDataGroups(
            nfcData.dgs["DG1"],
            nfcData.dgs["DG2"],
            nfcData.dgs["DG7"],
            nfcData.dgs["DG11"]
        )

        val enrichedMap = DeviceFingerprintTransport.enrichJsonPayload(
            mapOf("dgs" to dataGroups, "sod" to nfcData.sod).filterValues { it != null } as Map<String, Any>,
            context
        )
        val jsonBody = gson.toJson(enrichedMap)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

        val request = DeviceFingerprintTransport
            .addHeaders(
                Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Session-Token", sessionToken)
                    .addHeader("Content-Type", "application/json"),
                context
            )
            .build()

        if (SdkLogger.isEnabled()) Log.d("DiditSDK", "[NfcApiClient] Uploading NFC data to $url")

        val response = okHttpClient.newCall(request).execute()
        val responseBody = response.body?.string()

        if (!response.isSuccessful) {
            val detail = extractErrorDetail(responseBody) ?: "NFC upload failed (${response.code})"
            if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[NfcApiClient] Upload failed: $detail")
            throw NfcApiException(detail, response.code)
        }

        if (responseBody == null) {
            if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[NfcApiClient] Empty response body")
            throw NfcApiException("Empty response", 0)
        }

        val result = gson.fromJson(responseBody, NextStepResponse::class.java)
        if (!result.valid) {
            if (SdkLogger.isEnabled()) Log.e("DiditSDK", "[NfcApiClient] Response invalid")
            throw NfcApiException("Invalid response", 0)
        }

        if (SdkLogger.isEnabled()) Log.i("DiditSDK", "[NfcApiClient] Upload successful, next step: ${result.nextStepEnum}")
        result
    }

    /**
     * Returns null instead of throwing for a null body, non-JSON text, a non-object root, a
     * missing "detail" or a non-string "detail". The caller then falls back to its status-code
     * message.
     */
    private fun extractErrorDetail(body: String?): String? {
        if (body == null) return null
        return try {
            JsonParser.parseString(body).asJsonObject
                .get("detail")?.asString
        } catch (e: Exception) {
            null
        }
    }
}
