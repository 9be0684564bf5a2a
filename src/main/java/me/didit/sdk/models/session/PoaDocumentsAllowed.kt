/*
 * Holds the proof-of-address document settings for each country and answers which countries and
 * document types can be offered. A country counts as allowed only when it has at least one enabled
 * document type. The count, single-country and single-option properties are all recomputed from
 * that filtered list on every access. Per-country lookups upper-case the code they are given.
 */
package me.didit.sdk.models.session

/**
 * Allowed proof-of-address document types, keyed by upper-case country code.
 */
internal data class PoaDocumentsAllowed(
    val countries: Map<String, CountryPoaDocuments>
) {

    /**
     * A country with no enabled types is dropped here, so it never counts toward countryCount or
     * singleCountryCode.
     */
    fun allowedCountryCodes(): List<String> = countries
        .filterValues { it.enabledDocumentTypes().isNotEmpty() }
        .keys
        .toList()

    val countryCount: Int
        get() = allowedCountryCodes().size

    val isSingleCountry: Boolean
        get() = countryCount == 1

    val singleCountryCode: String?
        get() = allowedCountryCodes().singleOrNull()

    fun documents(countryCode: String): CountryPoaDocuments? =
        countries[countryCode.uppercase()]

    fun enabledDocuments(countryCode: String): List<POADocumentType> {
        return documents(countryCode)?.enabledDocumentTypes().orEmpty()
    }

    fun ageMonths(type: POADocumentType, countryCode: String): Int? =
        documents(countryCode)?.ageMonths(type)

    /**
     * An unknown country gives null, and the == true comparison turns that into false.
     */
    fun isDocumentEnabled(type: POADocumentType, countryCode: String): Boolean =
        documents(countryCode)?.isEnabled(type) == true

    val isSingleOption: Boolean
        get() {
            val codes = allowedCountryCodes()
            // One country with one enabled type gives true. Two allowed countries give false, even
            // if each has only one type.
            if (codes.size != 1) return false
            return enabledDocuments(codes.first()).size == 1
        }

    val singleOptionData: Pair<String, POADocumentType>?
        get() {
            if (!isSingleOption) return null
            val countryCode = singleCountryCode ?: return null
            val docType = enabledDocuments(countryCode).firstOrNull() ?: return null
            return Pair(countryCode, docType)
        }

    companion object {
        fun from(map: Map<String, CountryPoaDocumentsRaw>?): PoaDocumentsAllowed? {
            // A null or empty map gives null, not an object with no countries.
            if (map.isNullOrEmpty()) return null
            return PoaDocumentsAllowed(
                countries = map.mapValues { CountryPoaDocuments.from(it.value) }
            )
        }
    }
}
