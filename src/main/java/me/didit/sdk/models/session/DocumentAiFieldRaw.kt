package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * A data field to extract from a document (wire).
 *
 * @property key Field key identifier
 * @property name Display name
 * @property type Field data type
 * @property required Whether this field is mandatory
 */
data class DocumentAiFieldRaw(
    @SerializedName("key")
    val key: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("type")
    val type: String,

    @SerializedName("required")
    val required: Boolean
)
