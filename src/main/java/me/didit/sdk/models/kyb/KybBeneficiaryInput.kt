package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** A beneficiary sent along with the company data in the KYB submit payload. */
internal data class KybBeneficiaryInput(
    @SerializedName("entity_type") val entityType: String,
    @SerializedName("full_name") val fullName: String,
    @SerializedName("ownership_percent") val ownershipPercent: Double? = null,
)
