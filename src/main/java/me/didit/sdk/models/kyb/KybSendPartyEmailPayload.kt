package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Outbound payload asking the server to e-mail a KYB party.
 * A `null` locale leaves the key out of the serialized payload.
 */
internal data class KybSendPartyEmailPayload(
    @SerializedName("party_type") val partyType: String,
    @SerializedName("party_uuid") val partyUuid: String,
    @SerializedName("email") val email: String,
    @SerializedName("locale") val locale: String? = null,
)
