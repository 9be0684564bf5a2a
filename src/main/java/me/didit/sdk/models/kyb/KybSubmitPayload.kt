package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Outbound KYB submit payload. Every part is optional, so either the full
 * set (`company_data` + `beneficiaries`) or a subset can be sent.
 */
internal data class KybSubmitPayload(
    @SerializedName("company_data") val companyData: KybCompanyData? = null,
    @SerializedName("beneficiaries") val beneficiaries: List<KybBeneficiaryInput>? = null,
    @SerializedName("locale") val locale: String? = null,
)
