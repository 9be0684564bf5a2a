package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * A single document type within the session (wire).
 *
 * @property documentKey The document type identifier
 * @property title Display title
 * @property description Display description
 * @property fields Data fields extracted from this document
 * @property allowedFileTypes MIME types the backend allows for this document. `null`/empty = not configured.
 */
data class DocumentAiDocumentRaw(
    @SerializedName("document_key")
    val documentKey: String,

    @SerializedName("title")
    val title: String,

    @SerializedName("description")
    val description: String? = null,

    @SerializedName("fields")
    val fields: List<DocumentAiFieldRaw>? = null,

    @SerializedName("allowed_file_types")
    val allowedFileTypes: List<String>? = null
)
