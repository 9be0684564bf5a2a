/*
 * Holds the shared OkHttp client and Retrofit instance, both built by initialize, plus the session
 * token attached by the header interceptor. The token may be set before or after initialize.
 * initialize copies the current token into the new interceptor, and setSessionToken updates both
 * the field and any existing interceptor. httpClient and createService fail until initialize has
 * run.
 */
package me.didit.sdk.core.network

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The SDK's HTTP client: OkHttp with [HeaderInterceptor] (device fingerprint headers and the session
 * token), and Retrofit with Gson over [ApiConfig]'s base URL.
 */
object ApiClient {

    private var headerInterceptor: HeaderInterceptor? = null

    private var retrofit: Retrofit? = null

    lateinit var httpClient: OkHttpClient
        private set

    @get:JvmName("currentSessionToken")
    var sessionToken: String? = null
        private set

    fun getSessionToken(): String? = sessionToken

    fun initialize(context: Context) {
        val interceptor = HeaderInterceptor(context).also { it.sessionToken = sessionToken }
        headerInterceptor = interceptor
        httpClient = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
        // Appending "/" gives Retrofit a base URL that ends in a slash, since ApiConfig trims any
        // trailing one.
        retrofit = Retrofit.Builder()
            .baseUrl(ApiConfig.getBaseUrl() + "/")
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun <T> createService(service: Class<T>): T =
        checkNotNull(retrofit) { "ApiClient.initialize has not been called" }.create(service)

    fun setSessionToken(token: String?) {
        sessionToken = token
        // A null interceptor means initialize has not run yet. The token is then picked up when it
        // does.
        headerInterceptor?.sessionToken = token
    }
}
