/*
 * Gathers device identifiers and build facts into one map for requests. makePayload combines
 * several values: a random per-install id kept in preferences, and a persistent id hashed from the
 * package name and Android id that falls back to the per-install id. It adds a hash of build
 * fields, locale and screen facts, and the raw Android id and DRM device id when they can be read.
 * Hashes are lowercase hex of SHA-256.
 */
package me.didit.sdk.core.utils

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * The device's identifiers and fingerprint, sent with every request (headers and `fingerprint_v2`).
 */
object DeviceIdentifier {

    private const val PREFS_NAME = "didit_device"
    private const val KEY_DEVICE_ID = "device_id"
    private val WIDEVINE_UUID = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)

    /** An id made once per installation and kept in the app's preferences. */
    fun getDeviceId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // When no id is stored, a random UUID is returned at once and written with apply, which
        // persists asynchronously; later calls read it back.
        return prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }
    }

    /** An id that survives reinstalls: derived from the app-scoped Android id when there is one. */
    fun getPersistentDeviceId(context: Context): String =
        ssaid(context)?.let { sha256("${context.packageName}:$it") } ?: getDeviceId(context)

    /** A hash of the device's build properties. */
    fun compositeHash(): String = sha256(
        listOf(
            Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.PRODUCT,
            Build.HARDWARE, Build.BOARD, Build.VERSION.SDK_INT.toString(),
        ).joinToString("|"),
    )

    /**
     * A blank value is treated as missing, so callers fall back to other ids.
     */
    @SuppressLint("HardwareIds")
    fun ssaid(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotBlank() }

    /** The Widevine DRM device id, where the device has Widevine. */
    fun widevineId(): String? = try {
        // Constructing MediaDrm throws when the scheme is unsupported; the outer catch turns that
        // and any property read failure into null.
        val drm = MediaDrm(WIDEVINE_UUID)
        try {
            drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID).toHex()
        } finally {
            drm.close()
        }
    } catch (e: Exception) {
        null
    }

    fun makePayload(context: Context): Map<String, Any> {
        val metrics = context.resources.displayMetrics
        val payload = linkedMapOf<String, Any>(
            "device_id" to getDeviceId(context),
            "persistent_id" to getPersistentDeviceId(context),
            "composite_hash" to compositeHash(),
            "platform" to "android",
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "os_version" to Build.VERSION.RELEASE,
            "sdk_int" to Build.VERSION.SDK_INT,
            "locale" to Locale.getDefault().toLanguageTag(),
            "timezone" to TimeZone.getDefault().id,
            "screen" to "${metrics.widthPixels}x${metrics.heightPixels}@${metrics.densityDpi}",
        )
        // These keys are present only when a value is found; an absent value is never stored as
        // null.
        ssaid(context)?.let { payload["ssaid"] = it }
        widevineId()?.let { payload["widevine_id"] = it }
        return payload
    }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).toHex()

    /**
     * Formats each byte as two lowercase hex digits, negative bytes included, so a 32-byte digest
     * gives 64 characters.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
