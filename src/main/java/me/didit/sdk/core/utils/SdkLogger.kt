package me.didit.sdk.core.utils

import android.util.Log

/**
 * Centralized SDK logging utility.
 * All logs respect the enabled flag.
 */
object SdkLogger {
    const val TAG = "DiditSDK"
    var isEnabled: Boolean = false

    /**
     * The property already generates isEnabled()/setEnabled(Boolean) on the JVM. These names avoid
     * a signature clash.
     */
    @JvmName("enable")
    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    @JvmName("enabled")
    fun isEnabled(): Boolean = isEnabled

    fun d(message: String) = debug { message }

    fun i(message: String) = info { message }

    fun w(message: String) = warning { message }

    fun e(message: String) = error { message }

    /**
     * The tag goes into the message text. The Android log tag is always TAG.
     */
    fun e(tag: String, message: String) = error { "[$tag] $message" }

    /**
     * Log a debug message.
     */
    inline fun debug(message: () -> String) {
        // Because the function is inline and takes a lambda, the message string is built only when
        // logging is enabled.
        if (isEnabled()) {
            Log.d(TAG, message())
        }
    }

    /**
     * Log an info message.
     */
    inline fun info(message: () -> String) {
        if (isEnabled()) {
            Log.i(TAG, message())
        }
    }

    /**
     * Log a warning message.
     */
    inline fun warning(message: () -> String) {
        if (isEnabled()) {
            Log.w(TAG, message())
        }
    }

    /**
     * Log an error message.
     */
    inline fun error(message: () -> String) {
        if (isEnabled()) {
            Log.e(TAG, message())
        }
    }
}
