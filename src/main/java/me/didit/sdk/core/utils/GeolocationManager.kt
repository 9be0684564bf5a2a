package me.didit.sdk.core.utils

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Geolocation manager for detecting user's country code.
 * Uses IP-based geolocation APIs.
 *
 * Tries several geolocation APIs in random order:
 * 1. ipapi.co - returns 2-letter country code directly
 * 2. api.country.is
 * 3. ipwho.is
 * 4. Device locale - Fallback if all APIs fail
 *
 * Features:
 * - Caching in SharedPreferences with StateFlow reactivity
 * - Sequential API requests, the first successful response wins
 * - Thread-safe request handling with mutex
 */
object GeolocationManager {
    private val _detectedCountry = MutableStateFlow<String?>(null)
    val detectedCountry: StateFlow<String?> = _detectedCountry.asStateFlow()

    private val _detectionAttempted = MutableStateFlow(false)
    val detectionAttempted: StateFlow<Boolean> = _detectionAttempted.asStateFlow()

    // Prevent concurrent detection requests
    private val _isDetecting = MutableStateFlow(false)
    val isDetecting: StateFlow<Boolean> = _isDetecting.asStateFlow()

    /**
     * Serialises detectCountry, so a second caller waits for the first to finish and then usually
     * returns the freshly cached country instead of querying again.
     */
    private val detectionMutex = Mutex()

    // Cache duration: 30 minutes
    private const val CACHE_DURATION_MS = 30L * 60L * 1000L

    // Shared HTTP client
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(API_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(API_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    // Cached detection timestamp
    private var detectedAt: Long? = null

    // Session token to invalidate cache when session changes
    private var sessionToken: String? = null

    // SharedPreferences for session persistence
    private var prefs: SharedPreferences? = null
    private const val PREFS_NAME = "didit_geolocation"
    private const val KEY_DETECTED_COUNTRY = "detected_country"
    private const val KEY_DETECTED_AT = "detected_at"
    private const val KEY_SESSION_TOKEN = "session_token"

    /**
     * Initialize the GeolocationManager with application context.
     * Call this early in SDK initialization to restore cached state.
     */
    fun initialize(context: Context) {
        // The application context is kept so the stored preferences do not hold on to an Activity.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadFromCache()
    }

    /**
     * Load cached country from SharedPreferences if still valid.
     */
    private fun loadFromCache() {
        prefs?.let { sharedPrefs ->
            val cachedCountry = sharedPrefs.getString(KEY_DETECTED_COUNTRY, null)
            val cachedAt = sharedPrefs.getLong(KEY_DETECTED_AT, 0L)
            val cachedToken = sharedPrefs.getString(KEY_SESSION_TOKEN, null)

            // A stored timestamp of 0 means no timestamp, because saveToCache writes 0 when
            // detectedAt is null.
            if (cachedCountry != null && cachedAt > 0) {
                val age = System.currentTimeMillis() - cachedAt
                // The cache lasts 30 minutes, so a value cached 29 minutes ago is restored and one
                // cached 31 minutes ago is cleared. A clock set backwards gives a negative age,
                // which counts as fresh.
                if (age < CACHE_DURATION_MS) {
                    _detectedCountry.value = cachedCountry
                    detectedAt = cachedAt
                    // The token is restored only with a fresh country, so after expiry the next
                    // setSessionToken is treated as a first token.
                    sessionToken = cachedToken
                } else {
                    // Cache expired, clear it
                    clearCache()
                }
            }
        }
    }

    /**
     * Save country to SharedPreferences for session persistence.
     */
    private fun saveToCache() {
        prefs?.edit()?.apply {
            putString(KEY_DETECTED_COUNTRY, _detectedCountry.value)
            putLong(KEY_DETECTED_AT, detectedAt ?: 0L)
            putString(KEY_SESSION_TOKEN, sessionToken)
            apply()
        }
    }

    /**
     * Clear the cached geolocation data.
     */
    private fun clearCache() {
        prefs?.edit()?.apply {
            remove(KEY_DETECTED_COUNTRY)
            remove(KEY_DETECTED_AT)
            remove(KEY_SESSION_TOKEN)
            apply()
        }
    }

    private val apiConfigs: List<GeoAPIConfig> = listOf(
        // API 1: ipapi.co (returns 2-letter country code directly)
        GeoAPIConfig("https://ipapi.co/country") { response ->
            val trimmed = response.trim()
            // This service answers in plain text. Anything that is not exactly two characters
            // after trimming is rejected.
            if (trimmed.length == 2) trimmed.uppercase() else null
        },
        // API 2: api.country.is
        GeoAPIConfig("https://api.country.is") { response ->
            try {
                val json = JSONObject(response)
                // The empty default makes a missing key fail the length check instead of throwing.
                val country = json.optString("country", "")
                if (country.length == 2) country.uppercase() else null
            } catch (e: Exception) {
                null
            }
        },
        // API 3: ipwho.is
        GeoAPIConfig("https://ipwho.is") { response ->
            try {
                val json = JSONObject(response)
                val countryCode = json.optString("country_code", "")
                if (countryCode.length == 2) countryCode.uppercase() else null
            } catch (e: Exception) {
                null
            }
        }
    )

    /**
     * Detect user's country from IP geolocation.
     * Uses cached result if available and still valid for current session.
     * Concurrent calls are serialized by a mutex.
     *
     * @return 2-letter ISO country code (e.g., "US", "GB", "PT") or null
     */
    suspend fun detectCountry(): String? = detectionMutex.withLock {
        // Check if we have a valid cached result
        if (_detectedCountry.value != null) {
            val lastDetected = detectedAt
            // Only a cached country younger than 30 minutes skips the network. A null country
            // always triggers a new detection.
            if (lastDetected != null && System.currentTimeMillis() - lastDetected < CACHE_DURATION_MS) {
                if (!_detectionAttempted.value) {
                    _detectionAttempted.value = true
                }
                return _detectedCountry.value
            }
        }

        // If already detecting, we already hold the lock, so we'd wait
        // Since we're inside the lock, only one request runs at a time
        if (_isDetecting.value) {
            // Detection already in progress
            return null
        }

        // Mark as detecting and reset for new session
        _isDetecting.value = true
        // Observers see false from here until a country or the fallback has been stored.
        _detectionAttempted.value = false

        // Try APIs in random order for load balancing
        val shuffledConfigs = apiConfigs.shuffled()

        // APIs are tried one after another, and the first non-null code wins. Each can take up to
        // about 10 s (5 s connect plus 5 s read) before the next is tried.
        for (config in shuffledConfigs) {
            try {
                val country = fetchCountry(config)
                if (country != null) {
                    _detectedCountry.value = country
                    _detectionAttempted.value = true
                    _isDetecting.value = false
                    detectedAt = System.currentTimeMillis()
                    saveToCache()
                    return country
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled()) {
                    android.util.Log.e(SdkLogger.TAG, "[Geolocation] Failed to detect country from ${config.url}: ${e.message}")
                }
            }
        }

        // All APIs failed - use device locale as fallback
        val deviceCountry = getDeviceLocaleCountry()
        if (SdkLogger.isEnabled()) {
            android.util.Log.e(SdkLogger.TAG, "[Geolocation] All APIs failed, using device locale fallback: $deviceCountry")
        }
        // The fallback may be null. A null country is never served from cache, so the next call
        // queries the APIs again.
        _detectedCountry.value = deviceCountry
        _detectionAttempted.value = true
        _isDetecting.value = false
        detectedAt = System.currentTimeMillis()
        saveToCache()
        return deviceCountry
    }

    /**
     * Fetch country from a single API configuration.
     */
    private suspend fun fetchCountry(config: GeoAPIConfig): String? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(config.url)
                .get()
                .build()

            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                return@withContext null
            }

            val body = response.body?.string() ?: return@withContext null
            config.extractCountry(body)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled()) {
                android.util.Log.e(SdkLogger.TAG, "[Geolocation] API request failed: ${e.message}")
            }
            null
        }
    }

    /**
     * Get country from device locale as fallback.
     */
    private fun getDeviceLocaleCountry(): String? {
        // The locale country can be empty or a three-digit region code. Both fail the two-letter
        // check.
        val country = Locale.getDefault().country
        return if (country.length == 2) country.uppercase() else null
    }

    /**
     * Set the session token for cache invalidation.
     * Call this when starting a new session to ensure geolocation is reset.
     */
    fun setSessionToken(token: String) {
        // Repeating the same token changes nothing. Only a different token clears the detected
        // country.
        if (sessionToken != null && sessionToken != token) {
            // Session changed, reset geolocation cache
            reset()
            // reset() nulls sessionToken, so the new token must be assigned after it.
            sessionToken = token
            saveToCache()
        } else if (sessionToken == null) {
            sessionToken = token
            saveToCache()
        }
    }

    /**
     * Reset all geolocation state for new session.
     * Call this when starting a new verification session.
     */
    fun reset() {
        _detectedCountry.value = null
        _detectionAttempted.value = false
        _isDetecting.value = false
        detectedAt = null
        sessionToken = null
        clearCache()
    }

    /**
     * Timeout for API requests in seconds.
     */
    private const val API_TIMEOUT_SECONDS = 5L

    /** A geolocation API and how to read the country out of its answer. */
    private class GeoAPIConfig(val url: String, val extractCountry: (String) -> String?)
}
