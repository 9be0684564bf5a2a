/*
 * Server reply to a party e-mail request, with Gson mapping the `status` and `email` fields.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

internal data class KybSendPartyEmailResponse(
    @SerializedName("status") val status: String,
    @SerializedName("email") val email: String,
)
