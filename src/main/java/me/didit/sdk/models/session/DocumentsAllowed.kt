/*
 * Converts the raw per-country document map into CountryDocuments and answers which countries and
 * document types are enabled. Lookups uppercase the code they are given, so they find only keys
 * stored in uppercase.
 */
package me.didit.sdk.models.session

import me.didit.sdk.models.DocumentType

/**
 * Per-country document access with availability information.
 */
data class DocumentsAllowed(val countries: Map<String, CountryDocuments>) {
    companion object {
        fun from(map: Map<String, CountryDocumentsRaw>?): DocumentsAllowed? {
            // An empty map yields null, the same as a missing one.
            if (map.isNullOrEmpty()) return null
            // LinkedHashMap keeps the raw map's order in countries.
            val result = LinkedHashMap<String, CountryDocuments>()
            for ((cc, docs) in map) {
                result[cc] = CountryDocuments.from(docs)
            }
            return DocumentsAllowed(result)
        }
    }

    /**
     * A country is listed only if it has at least one enabled type; for example, FR and DE come
     * out as DE, FR.
     */
    fun allowedCountryCodes(): List<String> =
        countries.entries.filter { it.value.enabledDocumentTypes().isNotEmpty() }.map { it.key }.sorted()

    fun documents(countryCode: String): CountryDocuments? = countries[countryCode.uppercase()]

    fun enabledDocuments(countryCode: String): List<DocumentType> =
        countries[countryCode.uppercase()]?.enabledDocumentTypes() ?: emptyList()

    /**
     * Recomputed on every read by filtering and sorting all countries.
     */
    val countryCount: Int get() = allowedCountryCodes().size

    fun isSingleCountry(): Boolean = countryCount == 1

    /**
     * Null unless exactly one country has enabled documents.
     */
    val singleCountryCode: String? get() = allowedCountryCodes().takeIf { it.size == 1 }?.single()

    fun isDocumentEnabled(type: DocumentType, countryCode: String): Boolean {
        return countries[countryCode.uppercase()]?.isEnabled(type) == true
    }
}
