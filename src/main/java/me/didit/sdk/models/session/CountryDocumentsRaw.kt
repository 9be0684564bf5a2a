/*
 * Gson target for one country's identity document settings: each JSON key, such as "P" or "DL",
 * fills its own nullable slot. A key absent from the JSON leaves that slot null.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

data class CountryDocumentsRaw(
    @SerializedName("P") val passport: DocumentDetailsRaw? = null,
    @SerializedName("DL") val driversLicense: DocumentDetailsRaw? = null,
    @SerializedName("ID") val idCard: DocumentDetailsRaw? = null,
    @SerializedName("RP") val residencePermit: DocumentDetailsRaw? = null,
    @SerializedName("HIC") val healthInsuranceCard: DocumentDetailsRaw? = null,
    @SerializedName("TC") val taxCard: DocumentDetailsRaw? = null,
    @SerializedName("SSC") val socialSecurityCard: DocumentDetailsRaw? = null
)
