/*
 * Submits a questionnaire section's answers to the backend as one multipart form POST and turns
 * the reply into a Result. Each answer is matched to its question by key, and the question type
 * picks the encoding: binary file parts with MIME and optional password companions, JSON text for
 * phone, country and address, or the answer's own submission value otherwise. Device fingerprint
 * data joins both body and headers before sending. The blocking call runs on the IO dispatcher,
 * and thrown exceptions become failed Results.
 */
package me.didit.sdk.features.questionnaire

import android.content.Context

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireQuestion

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import java.util.concurrent.TimeUnit

/**
 * API client for submitting questionnaire answers to the backend.
 *
 * Builds multipart/form-data requests with authentication headers
 * and parses the resulting next step from the server.
 */
internal object QuestionnaireApiClient {

    private val gson = Gson()
    /**
     * One client is reused by every submission, so its connection pool is shared; connecting may
     * take 30 seconds and reading or writing 60.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Submit answers for a questionnaire section.
     *
     * Uses multipart/form-data encoding with JSON-encoded text parts for
     * scalar/complex values and binary parts with the file's MIME type for image/file uploads.
     */
    suspend fun submitQuestionnaire(
        sessionToken: String,
        questionnaireId: String,
        answers: Map<String, QuestionnaireAnswerValue>,
        questionsMap: Map<String, QuestionnaireQuestion>,
        context: Context
    ): Result<NextStepResponse> = withContext(Dispatchers.IO) {
        // Everything from building the body to parsing the reply sits in this try, so a network,
        // I/O or parsing exception returns Result.failure instead of throwing to the caller.
        try {
            val url = ApiConfig.url("/v2/questionnaire/submit/")

            // FORM type makes the body multipart/form-data; the locale part goes first, then
            // answers in the map's iteration order, then fingerprint fields.
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

            // Locale field (plain text)
            builder.addFormDataPart("locale", DiditSdk.baseLanguageCode)

            // Answer fields
            for ((key, answer) in answers) {
                // Answers with no matching question are dropped, since the question type decides
                // how the value is encoded.
                val question = questionsMap[key] ?: continue

                when (question.type) {
                    // Image / File uploads → binary parts with MIME metadata
                    QuestionType.IMAGE, QuestionType.FILE_UPLOAD -> {
                        // An answer of another subtype for an upload question sends nothing. Each
                        // file gets its own indexed field: key q1 with two files yields q1__0 and
                        // q1__1, each followed by a _mimetype text part and, when a password is
                        // set, a _password part.
                        if (answer is QuestionnaireAnswerValue.Files) {
                            for ((index, file) in answer.value.withIndex()) {
                                val fieldName = "${key}__${index}"
                                builder.addFormDataPart(
                                    fieldName,
                                    file.fileName,
                                    file.data.toRequestBody(file.mimeType.toMediaType())
                                )
                                builder.addFormDataPart("${fieldName}_mimetype", file.mimeType)
                                file.password?.let { pw ->
                                    builder.addFormDataPart("${fieldName}_password", pw)
                                }
                            }
                        }
                    }

                    // Phone → JSON part
                    QuestionType.PHONE -> {
                        if (answer is QuestionnaireAnswerValue.Phone) {
                            val json = gson.toJson(mapOf(
                                "value" to mapOf(
                                    "countryCode" to answer.value.countryCode,
                                    "callingCode" to answer.value.callingCode,
                                    "number" to answer.value.number
                                )
                            ))
                            builder.addFormDataPart(key, json)
                        }
                    }

                    // Countries → normalize alpha2 to alpha3
                    QuestionType.COUNTRY -> {
                        // Empty text sends no field; when the lookup returns null the value goes
                        // out as typed, so an unmapped code is still sent unchanged.
                        if (answer is QuestionnaireAnswerValue.Text && answer.value.isNotEmpty()) {
                            val alpha3 = CountryUtils.alpha2ToAlpha3(answer.value) ?: answer.value
                            val json = gson.toJson(mapOf("value" to alpha3))
                            builder.addFormDataPart(key, json)
                        }
                    }

                    // Address → JSON part
                    QuestionType.ADDRESS -> {
                        if (answer is QuestionnaireAnswerValue.Address) {
                            // The address country gets the same alpha-2 to alpha-3 mapping with
                            // the same fallback; the other address fields are sent as they are.
                            val normalizedCountry = CountryUtils.alpha2ToAlpha3(answer.value.country)
                                ?: answer.value.country
                            val json = gson.toJson(mapOf(
                                "value" to mapOf(
                                    "street" to answer.value.street,
                                    "streetExtraInfo" to answer.value.streetExtraInfo,
                                    "city" to answer.value.city,
                                    "state" to answer.value.state,
                                    "postalCode" to answer.value.postalCode,
                                    "country" to normalizedCountry
                                )
                            ))
                            builder.addFormDataPart(key, json)
                        }
                    }

                    // All other types → JSON part built from the answer's submission value
                    else -> {
                        // A null submission value means no part is sent for this key.
                        val jsonValue = answer.toSubmissionValue(question)
                        if (jsonValue != null) {
                            val json = gson.toJson(jsonValue)
                            builder.addFormDataPart(key, json)
                        }
                    }
                }
            }

            // Device fingerprint metadata
            DeviceFingerprintTransport.addMultipartPayload(builder, context)

            val requestBody = builder.build()

            // addHeaders takes the unbuilt request builder, so fingerprint headers join the
            // Session-Token header before build().
            val request = DeviceFingerprintTransport.addHeaders(
                Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Session-Token", sessionToken),
                context
            ).build()

            SdkLogger.d("[QuestionnaireApiClient] Submitting questionnaire $questionnaireId to $url")

            // execute() blocks the calling thread, which is why the whole function runs on
            // Dispatchers.IO.
            val response = okHttpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            // A successful status with no body falls into the error branch and reports the status
            // code.
            if (response.isSuccessful && responseBody != null) {
                val nextStep = gson.fromJson(responseBody, NextStepResponse::class.java)
                Result.success(nextStep)
            } else {
                // Uses the string detail field of a JSON error body when present; an absent or
                // non-JSON body, a missing or non-string detail, or a parse exception yields
                // Server error (code), e.g. Server error (500).
                val message = try {
                    val errorMap = gson.fromJson(responseBody, Map::class.java)
                    errorMap?.get("detail") as? String ?: "Server error (${response.code})"
                } catch (e: Exception) {
                    "Server error (${response.code})"
                }
                SdkLogger.e("[QuestionnaireApiClient] Error: $message")
                // ApiException carries the HTTP status code, separating server rejections from
                // thrown exceptions in the returned failure.
                Result.failure(ApiException(response.code, message))
            }
        } catch (e: Exception) {
            SdkLogger.e("[QuestionnaireApiClient] Exception: ${e.message}")
            Result.failure(e)
        }
    }
}
