package me.didit.sdk

import android.content.Context
import android.os.Looper
import me.didit.sdk.core.network.ApiClient
import org.robolectric.Shadows.shadowOf
import verificationapi.VerificationApiServer

// A fixed port from the start, so that every server binds it with SO_REUSEADDR
private val serverPort = java.net.ServerSocket(0).use { it.localPort }

/**
 * Starts the verification API's stand-in on a session file from src/test/resources/sessions. Within a test
 * JVM every server takes the same port, as the SDK's HTTP client keeps the base URL it was initialized with.
 */
fun startApiServer(sessionFile: String, edit: (String) -> String = { it }): VerificationApiServer {
    // A missing resource fails with its file name.
    val json = checkNotNull(SdkTestSupport::class.java.getResource("/sessions/$sessionFile")) { sessionFile }.readText()
    // connections the SDK keeps alive belong to the server before this one
    runCatching { ApiClient.httpClient.connectionPool.evictAll() }
    return VerificationApiServer(edit(json)).also {
        // Every server binds the same port, so the previous one must already be shut down.
        it.start(serverPort)
    }
}

/**
 * Gives the SDK's geolocation cache a country for the session, as after an earlier detection on this
 * device, so that no test reaches the public geolocation services.
 */
fun seedGeolocation(context: Context, sessionToken: String?, country: String = "ES") {
    // commit writes synchronously, so the values are stored before the SDK reads them. The
    // timestamp is now.
    context.getSharedPreferences("didit_geolocation", Context.MODE_PRIVATE).edit()
        .putString("detected_country", country)
        .putLong("detected_at", System.currentTimeMillis())
        .putString("session_token", sessionToken)
        .commit()
}

/** Runs the main looper until [condition] holds (network answers arrive on other threads). */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The wait is bounded by wall-clock time.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting (SDK state: ${DiditSdk.state.value})" }
        // idle runs the work posted to the main thread; the sleep gives network threads time to
        // answer.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * This object exists only as a class to load test resources from.
 */
private object SdkTestSupport
