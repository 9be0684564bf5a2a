package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName
import kotlin.jvm.Transient

/** A single key person entry of a KYB business. */
data class KybKeyPersonInput(
    /** Local id, generated when not given. Never serialized. */
    @Transient val localId: String = java.util.UUID.randomUUID().toString(),

    @SerializedName("entity_type") val entityType: String,

    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name") val lastName: String? = null,

    @SerializedName("role") val role: String? = null,
    @SerializedName("position") val position: String? = null,
    @SerializedName("date_of_birth") val dateOfBirth: String? = null,

    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("registration_number") val registrationNumber: String? = null,

    @SerializedName("email") val email: String? = null,
    @SerializedName("ownership_percent") val ownershipPercent: Double? = null,
    @SerializedName("nationality") val nationality: String? = null,
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("custom_fields") val customFields: Map<String, Any>? = null,
    /**
     * When `true`, the party needs no email regardless of its role setting
     * (see [partyRequiresEmail]); `false` or `null` leaves the decision to the role.
     */
    @SerializedName("skip_verification") val skipVerification: Boolean? = null,
)
