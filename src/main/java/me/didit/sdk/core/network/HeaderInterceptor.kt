/*
 * Adds device fingerprint headers to every request, plus a Session-Token header whenever
 * sessionToken is set.
 */
package me.didit.sdk.core.network

import android.content.Context

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(private val context: Context) : Interceptor {
    var sessionToken: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // No token is passed here, so the legacy headers appear only when a device ID exists.
        val builder = DeviceFingerprintTransport.addHeaders(request.newBuilder(), context)
        sessionToken?.let { builder.addHeader("Session-Token", it) }
        return chain.proceed(builder.build())
    }
}
