/*
 * Request body for a company search; only countryCode is required, while name, registration number
 * and search type default to null.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

data class KybSearchPayload(
    @SerializedName("country_code") val countryCode: String,
    @SerializedName("name") val name: String? = null,
    @SerializedName("registration_number") val registrationNumber: String? = null,
    @SerializedName("search_type") val searchType: String? = null
)
