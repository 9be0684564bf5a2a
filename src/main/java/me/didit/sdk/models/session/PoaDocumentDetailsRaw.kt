/*
 * Gson model; enabled is an integer flag, zero if absent, and ageMonths nullable.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

@Suppress("PropertyName")
data class PoaDocumentDetailsRaw(
    @SerializedName("enabled")
    val enabled: Int = 0,

    @SerializedName("age_months")
    val ageMonths: Int? = null
)
