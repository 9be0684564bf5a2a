/*
 * Attaches device fingerprint data from DeviceIdentifier to outgoing OkHttp requests, as headers
 * or inside JSON and multipart bodies. With no Context, only a session token can stand in as the
 * legacy identifier, and body enrichment is skipped.
 */
package me.didit.sdk.core.network

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonParser

import me.didit.sdk.core.utils.DeviceIdentifier

import okhttp3.MultipartBody
import okhttp3.Request

object DeviceFingerprintTransport {
  private val gson = Gson()

  fun addHeaders(
    builder: Request.Builder,
    context: Context?,
    sessionToken: String? = null,
  ): Request.Builder {
    if (context != null) {
      // Falls back to the session token when no device ID is returned; if the result is null or
      // blank, neither legacy header is added.
      val legacy = DeviceIdentifier.getDeviceId(context) ?: sessionToken
      if (!legacy.isNullOrBlank()) {
        builder.addHeader("device_id", legacy)
        builder.addHeader("X-Didit-FP-Legacy", legacy)
      }
      builder.addHeader("X-Didit-PID", DeviceIdentifier.getPersistentDeviceId(context))
      builder.addHeader("X-Didit-FP-V2", "1")
      builder.addHeader("X-Didit-FP-Hash", DeviceIdentifier.compositeHash())
      DeviceIdentifier.ssaid(context)?.let { builder.addHeader("X-Didit-SSAID", it) }
      DeviceIdentifier.widevineId()?.let { builder.addHeader("X-Didit-Widevine", it) }
    } else if (!sessionToken.isNullOrBlank()) {
      builder.addHeader("device_id", sessionToken)
      builder.addHeader("X-Didit-FP-Legacy", sessionToken)
    }
    return builder
  }

  fun enrichJsonPayload(payload: Map<String, Any>, context: Context?): Map<String, Any> {
    // An existing fingerprint_v2 key is kept as it is, so a repeated call neither overwrites it
    // nor recomputes the payload.
    if (context == null || payload.containsKey("fingerprint_v2")) return payload
    val fingerprint = DeviceIdentifier.makePayload(context)
    return if (payload.isEmpty()) {
      mapOf("fingerprint_v2" to fingerprint)
    } else {
      payload + ("fingerprint_v2" to fingerprint)
    }
  }

  fun enrichJsonString(body: String, context: Context?): String {
    if (context == null) return body
    return try {
      val element = JsonParser.parseString(body)
      // Arrays, primitives and JSON null come back unchanged, and unparsable text returns
      // unchanged through the catch.
      if (!element.isJsonObject) return body
      val obj = element.asJsonObject
      if (!obj.has("fingerprint_v2")) {
        obj.add("fingerprint_v2", gson.toJsonTree(DeviceIdentifier.makePayload(context)))
      }
      // The object is serialised again, so the returned text can differ in formatting from the
      // input even when the key was already there.
      gson.toJson(obj)
    } catch (e: Exception) {
      body
    }
  }

  fun addMultipartPayload(builder: MultipartBody.Builder, context: Context?) {
    if (context == null) return
    // The part is added on every call, so calling this twice gives two fingerprint_v2 parts.
    builder.addFormDataPart("fingerprint_v2", payloadJson(context))
  }

  fun payloadJson(context: Context): String =
    gson.toJson(DeviceIdentifier.makePayload(context))
}
