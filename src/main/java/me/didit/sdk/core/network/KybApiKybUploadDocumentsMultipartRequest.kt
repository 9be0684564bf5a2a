/*
 * Sends all the files in one multipart form: each file as a "documents" part, an optional locale,
 * and the device fingerprint fields, posted to the documents endpoint for the optional node. The
 * request carries the Session-Token header plus the fingerprint headers, and the reply is parsed
 * as KybDocumentUploadResponse.
 */
package me.didit.sdk.core.network

import java.io.File
import me.didit.sdk.DiditSdk
import me.didit.sdk.models.kyb.KybDocumentUploadResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Upload KYB documents.
 *
 * POST /v1/kyb/documents/
 */
internal class KybApiKybUploadDocumentsMultipartRequest(
    private val documents: List<File>,
    private val locale: String?,
    private val nodeId: String?,
    private val sessionToken: String
) : suspend () -> KybDocumentUploadResponse {
    override suspend fun invoke(): KybDocumentUploadResponse {
        val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

        for (docFile in documents) {
            val fileName = docFile.name
            // The MIME type comes only from the file extension. Anything other than pdf, png or
            // webp, including no extension, is sent as image/jpeg.
            val mimeType = when {
                fileName.endsWith(".pdf", ignoreCase = true) -> "application/pdf"
                fileName.endsWith(".png", ignoreCase = true) -> "image/png"
                fileName.endsWith(".webp", ignoreCase = true) -> "image/webp"
                else -> "image/jpeg"
            }
            // Each file is read from disk when the request body is written, so it must still exist
            // at send time.
            bodyBuilder.addFormDataPart(
                "documents",
                fileName,
                docFile.asRequestBody(mimeType.toMediaType())
            )
        }

        // With a null locale the field is left out.
        if (locale != null) {
            bodyBuilder.addFormDataPart("locale", locale)
        }

        // Append device fingerprint fields before building the body.
        val context = DiditSdk.applicationContext
        DeviceFingerprintTransport.addMultipartPayload(bodyBuilder, context)

        val requestBuilder = Request.Builder()
            .url(KybApi.kybUrl(ApiConfig.url("/v1/kyb/documents/"), nodeId))
            .post(bodyBuilder.build())
            .addHeader("Session-Token", sessionToken)
        val request = DeviceFingerprintTransport.addHeaders(requestBuilder, context).build()
        val response = KybApi.okHttpClient.newCall(request).execute()
        return KybApi.handleResponse(response, KybDocumentUploadResponse::class.java)
    }
}
