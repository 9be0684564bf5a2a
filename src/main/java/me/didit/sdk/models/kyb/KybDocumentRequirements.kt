/*
 * Holds the optional must_match entry list, null when the JSON omits it.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

data class KybDocumentRequirements(
    @SerializedName("must_match") val mustMatch: List<KybDocumentMatchField>? = null
)
