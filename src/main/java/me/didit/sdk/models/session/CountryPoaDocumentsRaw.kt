/*
 * Gson target for a country's proof-of-address settings, keyed by upper-case type names. A key
 * absent from the JSON leaves its slot null.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

data class CountryPoaDocumentsRaw(
    @SerializedName("UTILITY_BILL") val utilityBill: PoaDocumentDetailsRaw? = null,
    @SerializedName("BANK_STATEMENT") val bankStatement: PoaDocumentDetailsRaw? = null,
    @SerializedName("GOVERNMENT_ISSUED_DOCUMENT") val governmentDocument: PoaDocumentDetailsRaw? = null
)
