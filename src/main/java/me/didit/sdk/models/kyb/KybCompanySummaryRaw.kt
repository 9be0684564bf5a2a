package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Summary of a KYB company as delivered in its raw JSON form.
 */
public data class KybCompanySummaryRaw(
    /** Official legal name of the company. Required. */
    @SerializedName("company_name")
    public val companyName: String,
    /** Company registration number. Optional. */
    @SerializedName("registration_number")
    public val registrationNumber: String? = null,
    /** Country code of the company. Required. */
    @SerializedName("country_code")
    public val countryCode: String,
    /** Region or state of incorporation. Optional. */
    @SerializedName("region")
    public val region: String? = null,
    /** True when this summary comes from a registry. */
    @SerializedName("is_from_registry")
    public val isFromRegistry: Boolean = false,
    /** Registered company status. Optional. */
    @SerializedName("status")
    public val status: String? = null,
    /** Registered company type. Optional. */
    @SerializedName("company_type")
    public val companyType: String? = null,
    /** Incorporation date. Optional. */
    @SerializedName("incorporation_date")
    public val incorporationDate: String? = null,
    /** Full registered office address. Optional. */
    @SerializedName("registered_address")
    public val registeredAddress: String? = null,
    /** Tax identification number. Optional. */
    @SerializedName("tax_number")
    public val taxNumber: String? = null,
    /** Risk level of the company. Optional. */
    @SerializedName("risk_level")
    public val riskLevel: String? = null,
    /** Registered alternative names. Optional. */
    @SerializedName("alternative_names")
    public val alternativeNames: String? = null,
    /** Industry / commercial activity description. Optional. */
    @SerializedName("nature_of_business")
    public val natureOfBusiness: String? = null,
    /** Registered capital. Optional. */
    @SerializedName("registered_capital")
    public val registeredCapital: String? = null,
    /** Corporate website. Optional. */
    @SerializedName("website")
    public val website: String? = null,
    /** Corporate contact email. Optional. */
    @SerializedName("email")
    public val email: String? = null,
    /** Corporate contact phone number. Optional. */
    @SerializedName("phone")
    public val phone: String? = null,
    /** Legal Entity Identifier. Optional. */
    @SerializedName("legal_entity_identifier")
    public val legalEntityIdentifier: String? = null,
    /** Location where the company was registered. Optional. */
    @SerializedName("location_of_registration")
    public val locationOfRegistration: String? = null,
)
