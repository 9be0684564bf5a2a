package me.didit.sdk.core.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.SdkLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * Observes the session status WebSocket and surfaces backend processing states.
 *
 * Connects to `/ws/session_status/?session_token=...&device_id=...` and, for every
 * pushed state carrying `current_step_v2`, reports whether it differs from `current_step`.
 *
 * Authentication is implicit via `session_token` + `device_id`.
 *
 * Reconnection (exponential backoff, capped at [maxReconnectAttempts] retries)
 * is handled internally.
 */
internal class SessionStatusMonitor {
    companion object {
        /**
         * WebSocket close code for a normal closure, as defined by RFC 6455.
         */
        private const val NORMAL_CLOSURE = 1000
    }

    /**
     * Last non-null current_step seen; it is the baseline for messages that carry only
     * current_step_v2.
     */
    private var lastStep: String? = null
    private var onProcessing: ((Boolean, String?) -> Unit)? = null
    private var reconnectAttempts = 0

    /** Set to true by [stop]; gates reconnect logic. */
    private var stopped: Boolean = false
    private var webSocket: WebSocket? = null

    // OkHttp client reused across reconnects so the connection pool is shared.
    private val client = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    private val mainHandler = Handler(Looper.getMainLooper())

    private val maxReconnectAttempts = 5

    /**
     * Open the WebSocket and start delivering backend processing flags via [onProcessing].
     * Idempotent — calling start() while a socket is open is a no-op.
     */
    fun start(onProcessing: (Boolean, String?) -> Unit) {
        // An existing socket, even one still connecting, keeps the first callback; the new one is
        // ignored.
        if (webSocket != null) return
        this.onProcessing = onProcessing
        stopped = false
        reconnectAttempts = 0
        connect()
    }

    /** Close the WebSocket and stop reconnecting. Safe to call multiple times. */
    fun stop() {
        stopped = true
        // Drops pending reconnects and queued message deliveries so no callback runs after stop.
        mainHandler.removeCallbacksAndMessages(null)
        webSocket?.close(NORMAL_CLOSURE, null)
        webSocket = null
        onProcessing = null
        lastStep = null
    }

    // region internals

    private fun connect() {
        // Without a token or context no socket is opened and no retry is scheduled.
        val token = DiditSdk.sessionToken ?: return
        val ctx = DiditSdk.applicationContext ?: return
        val deviceId = DeviceIdentifier.getDeviceId(ctx)

        val httpBase = ApiConfig.getBaseUrl()
        // An https base becomes wss and an http base becomes ws; the rest of the base is kept.
        val wsScheme = httpBase
            .replace("https://", "wss://")
            .replace("http://", "ws://")
        val url = "$wsScheme/ws/session_status/?session_token=$token&device_id=$deviceId"

        if (SdkLogger.isEnabled) {
            // The session token is masked in the log line.
            Log.i("DiditSDK", "[FLOW][SessionStatusMonitor] Connecting: $wsScheme/ws/session_status/?session_token=***&device_id=$deviceId")
        }

        val request = Request.Builder().url(url).build()
        webSocket = client.newWebSocket(request, Listener())
    }

    /**
     * Parse a pushed state message. Reads `current_step` and `current_step_v2` from the
     * top-level object and reports whether the backend is still processing (they differ).
     * The last known `current_step` is used when a message carries only `current_step_v2`.
     */
    private fun handle(text: String) {
        val parsed = try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            return
        }

        // A JSON null is treated like an absent field.
        val outerStep = parsed.get("current_step")?.takeUnless { it.isJsonNull }?.asString
        if (outerStep != null) lastStep = outerStep

        val v2 = parsed.get("current_step_v2")?.takeUnless { it.isJsonNull }?.asString
        if (v2 != null) {
            val baseline = outerStep ?: lastStep
            // Until some current_step has been seen, current_step_v2 alone always reports not
            // processing.
            val isProcessing = baseline != null && v2 != baseline
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[FLOW][SessionStatusMonitor] current_step=$baseline, current_step_v2=$v2 -> backendProcessing=$isProcessing")
            }
            onProcessing?.invoke(isProcessing, baseline)
        }
    }

    private fun scheduleReconnect() {
        if (stopped || reconnectAttempts >= maxReconnectAttempts) return
        reconnectAttempts++
        webSocket = null
        // Attempts 1 to 5 wait 1, 2, 4, 8 and 16 seconds; the 30 s cap only bounds the formula.
        val backoffSec = minOf(2.0.pow(reconnectAttempts - 1), 30.0)
        mainHandler.postDelayed({ if (!stopped) connect() }, (backoffSec * 1000).toLong())
    }

    /** Reconnects after the socket [ws] failed, unless it was stopped or replaced meanwhile. */
    fun retryOnFailure(ws: WebSocket) {
        // Ignores events from a socket that stop closed or a reconnect replaced.
        if (stopped || webSocket !== ws) return
        scheduleReconnect()
    }

    /** Reconnects after the server closed the socket [ws], unless it was stopped or replaced meanwhile. */
    fun retryOnClosed(ws: WebSocket) {
        if (stopped || webSocket !== ws) return
        scheduleReconnect()
    }

    inner class Listener : WebSocketListener() {
        override fun onMessage(ws: WebSocket, text: String) {
            // OkHttp calls the listener on its own thread; posting to the main looper keeps all
            // state changes on one thread.
            mainHandler.post {
                if (stopped || this@SessionStatusMonitor.webSocket !== ws) return@post
                // Any accepted message restarts the backoff sequence.
                reconnectAttempts = 0
                handle(text)
            }
        }

        override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
            mainHandler.post(ListenerTask(this@SessionStatusMonitor, ws, 0))
        }

        override fun onClosed(ws: WebSocket, code: Int, reason: String) {
            mainHandler.post(ListenerTask(this@SessionStatusMonitor, ws, 1))
        }
    }

    // endregion
}
