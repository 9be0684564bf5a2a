/*
 * Sends phone and email verification requests to the backend over one shared OkHttp client and
 * returns each outcome as a Kotlin Result. Each public call builds a JSON body, passes it through
 * buildJsonRequest to add fingerprint data and headers, runs the call with execute(), and decodes
 * the body with handleResponse. A non-success status becomes an ApiException whose message comes
 * from the error JSON. runApiCall catches that and any other exception, logs it when SdkLogger is
 * enabled, and returns a failure instead of throwing.
 */
package me.didit.sdk.core.network

import android.util.Log
import com.google.gson.Gson
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

object VerificationApi {

    /**
     * Shared by every call in this object: connecting may take up to 30 seconds, while reading or
     * writing may each take up to 60 seconds.
     */
    internal val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .writeTimeout(60L, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    // ---- Public API methods (suspend functions) ----

    suspend fun phoneVerify(
        sessionToken: String,
        phoneNumber: String,
        locale: String,
        preferredChannel: String,
        deviceId: String
    ): Result<PhoneVerifyResponse> = runApiCall {
        // Besides the caller's values, the body carries the platform, the device model and OS
        // release from android.os.Build, and a fixed app_version string.
        val body = mapOf(
            "phone_number" to phoneNumber,
            "locale" to locale,
            "preferred_channel" to preferredChannel,
            "device_id" to deviceId,
            "device_platform" to "android",
            "device_model" to android.os.Build.MODEL,
            "os_version" to android.os.Build.VERSION.RELEASE,
            "app_version" to "1.0.0"
        )

        val request = buildJsonRequest(
            url = ApiConfig.url("/v1/phone/verify/"),
            body = body,
            sessionToken = sessionToken,
            deviceId = deviceId
        )

        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, PhoneVerifyResponse::class.java)
    }

    internal suspend fun phoneVerifyCheck(
        sessionToken: String,
        phoneNumber: String,
        code: String,
        locale: String,
        deviceId: String
    ) = runApiCall(VerificationApiPhoneVerifyCheckPostRequest(phoneNumber, code, locale, sessionToken, deviceId))

    suspend fun emailVerify(
        sessionToken: String,
        email: String,
        locale: String,
        deviceId: String
    ): Result<EmailVerifyResponse> = runApiCall {
        val body = mapOf(
            "email" to email,
            "locale" to locale
        )

        val request = buildJsonRequest(
            url = ApiConfig.url("/v1/email/verify/"),
            body = body,
            sessionToken = sessionToken,
            deviceId = deviceId
        )

        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, EmailVerifyResponse::class.java)
    }

    internal suspend fun emailVerifyCheck(
        sessionToken: String,
        email: String,
        code: String,
        locale: String,
        deviceId: String
    ): Result<NextStepResponse> = runApiCall {
        // Unlike phoneVerify, this body has no device fields of its own, but buildJsonRequest
        // still enriches it with the fingerprint payload.
        val body = mapOf(
            "email" to email,
            "code" to code,
            "locale" to locale
        )

        val request = buildJsonRequest(
            url = ApiConfig.url("/v1/email/verify/check/"),
            body = body,
            sessionToken = sessionToken,
            deviceId = deviceId
        )

        val response = okHttpClient.newCall(request).execute()
        handleResponse(response, NextStepResponse::class.java)
    }

    // ---- Request / response helpers ----

    // Builds a JSON POST enriched with the device fingerprint payload and headers
    internal fun buildJsonRequest(
        url: String, body: Map<String, Any>, sessionToken: String, deviceId: String
    ): Request {
        // The same application context feeds both the payload enrichment and the fingerprint
        // headers, so both describe one device.
        val appCtx = DiditSdk.applicationContext
        return DeviceFingerprintTransport.addHeaders(
            Request.Builder()
                .url(url)
                .post(gson.toJson(DeviceFingerprintTransport.enrichJsonPayload(body, appCtx))
                    .toRequestBody(jsonMediaType))
                .addHeader("Content-Type", "application/json")
                .addHeader("Session-Token", sessionToken),
            appCtx, deviceId
        ).build()
    }

    @Throws(IOException::class, ApiException::class)
    internal fun <T> handleResponse(response: Response, clazz: Class<T>): T {
        // The body is read into a string before the status check because OkHttp lets a response
        // body be consumed only once, and the error path needs it for parseErrorMessage.
        val responseBody = response.body?.string()
        if (!response.isSuccessful) throw ApiException(response.code, parseErrorMessage(responseBody, response.code))
        // A successful status with no body still fails, with the success code. For example, a 200
        // response without a body throws ApiException(200, "Empty response body").
        return gson.fromJson(responseBody ?: throw ApiException(response.code, "Empty response body"), clazz)
    }

    // Picks the first available error message from the server's JSON error body
    private fun parseErrorMessage(body: String?, statusCode: Int): String {
        // With no body, the fallback text uses only the status, e.g. "Request failed with status
        // 500".
        if (body == null) return "Request failed with status $statusCode"
        // Keys are tried in order: detail as a string, then the first item of the phone_number,
        // email or code lists. For example, {"detail":"Too many attempts","code":["Invalid"]}
        // yields "Too many attempts". Bodies that are not a JSON object fail to parse and fall
        // back to the status text.
        return try {
            @Suppress("UNCHECKED_CAST")
            val map = gson.fromJson(body, Map::class.java) as Map<String, Any>
            (map["detail"] as? String)
                ?: (map["phone_number"] as? List<*>)?.firstOrNull()?.toString()
                ?: (map["email"] as? List<*>)?.firstOrNull()?.toString()
                ?: (map["code"] as? List<*>)?.firstOrNull()?.toString()
                ?: "Request failed with status $statusCode"
        } catch (_: Exception) {
            "Request failed with status $statusCode"
        }
    }

    private suspend fun <T> runApiCall(block: suspend () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: ApiException) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[VerificationApi] API error ${e.statusCode}: ${e.message}")
            }
            Result.failure(e)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[VerificationApi] Network error: ${e.message}")
            }
            Result.failure(e)
        }
    }
}
