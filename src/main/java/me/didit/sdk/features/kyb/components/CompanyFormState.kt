package me.didit.sdk.features.kyb.components

/**
 * Phone is modelled as three separate fields: calling code, ISO country
 * (alpha-2), and national number.
 */
data class CompanyFormState(
    val companyName: String = "",
    val alternativeNames: String = "",
    val registrationNumber: String = "",
    val taxNumber: String = "",
    val countryCode: String = "",
    val region: String = "",
    val companyType: String = "",
    val incorporationDate: String = "",
    val legalEntityIdentifier: String = "",
    val locationOfRegistration: String = "",
    val legalAddress: String = "",
    val natureOfBusiness: String = "",
    val registeredCapitalAmount: String = "",
    val registeredCapitalCurrency: String = "",
    val website: String = "",
    val email: String = "",
    val phoneCountryCallingCode: String = "1",
    val phoneCountryAlpha2Code: String = "US",
    val phoneNationalNumber: String = "",
    val controlScheme: String = "",
    val city: String = "",
    val postalCode: String = "",
    val description: String = "",
    val notes: String = "",
)
