package me.didit.sdk.core.network

import me.didit.sdk.models.SessionCreationPayload
import me.didit.sdk.models.SessionCreationResponse
import me.didit.sdk.models.session.SessionStepRaw
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit service for the verification API.
 *
 * - [createSession] posts to a dynamic @Url.
 * - [getSessionStep] calls the current-step endpoint relative to the base URL.
 */
interface VerificationApiService {

    /**
     * POST a new session to the given URL.
     */
    @POST
    suspend fun createSession(
        @Url url: String,
        @Query("device_id") deviceId: String,
        @Body request: SessionCreationPayload
    ): Response<SessionCreationResponse>

    /**
     * GET the current session step from the API.
     */
    @GET("/v1/session/current-step/")
    suspend fun getSessionStep(@Query("lang") lang: String? = null): Response<SessionStepRaw>
}
