package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** Beneficial owner record of a KYB business, as the registry check returns it. */
data class KybBeneficialOwner(
    @SerializedName("name") val name: String = "",
    @SerializedName("first_name") val firstName: String = "",
    @SerializedName("last_name") val lastName: String = "",
    @SerializedName("entity_type") val entityType: String = "person",
    @SerializedName("email") val email: String? = null,
    @SerializedName("roles") val roles: List<String> = emptyList(),
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("effective_ownership_percent") val effectiveOwnershipPercent: Double? = null,
)
