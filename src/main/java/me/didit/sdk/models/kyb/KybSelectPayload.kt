/*
 * Outbound payload carrying one KYB response id, which Gson serializes as `kyb_response_id`.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

internal data class KybSelectPayload(
    @SerializedName("kyb_response_id") val kybResponseId: String,
)
