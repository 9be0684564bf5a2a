/*
 * Represents a country as an alpha-3 and alpha-2 code pair. Each factory uppercases its input and
 * asks CountryUtils for the other code, returning null when no mapping exists. The display name
 * and the flag URL are looked up through CountryUtils on every access. The flag emoji is built
 * locally from the alpha-2 letters. search filters a list by accent-insensitive name or by either
 * code.
 */
package me.didit.sdk.models

import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern
import me.didit.sdk.core.utils.CountryUtils

/**
 * A country, named by its ISO 3166-1 codes.
 *
 * @property code ISO 3166-1 alpha-3 code.
 * @property alpha2Code ISO 3166-1 alpha-2 code.
 */
data class Country(
    val code: String,
    val alpha2Code: String,
) {
    companion object {
        val sampleCountries: List<Country> = listOf(
            Country("USA", "US"),
            Country("GBR", "GB"),
            Country("DEU", "DE"),
            Country("FRA", "FR"),
            Country("ESP", "ES"),
            Country("ITA", "IT"),
            Country("JPN", "JP"),
            Country("BRA", "BR"),
        )

        val unitedStates = Country("USA", "US")
        val unitedKingdom = Country("GBR", "GB")
        val germany = Country("DEU", "DE")
        val france = Country("FRA", "FR")
        val spain = Country("ESP", "ES")

        fun from(alpha3: String): Country? {
            // Locale.ROOT keeps case mapping independent of the device language, so "tur" becomes
            // "TUR" on any locale.
            val upper = alpha3.uppercase(Locale.ROOT)
            val alpha2 = CountryUtils.alpha3ToAlpha2(upper)?.uppercase(Locale.ROOT) ?: return null
            return Country(code = upper, alpha2Code = alpha2)
        }

        /**
         * Turns a list of alpha-3 codes into countries sorted by name.
         */
        fun fromAllowedCodes(codes: List<String>): List<Country> {
            // Codes with no alpha-2 mapping are dropped silently. Sorting by the lowercased name
            // means each element looks up its name through CountryUtils.
            return codes.mapNotNull { from(it) }.sortedBy { it.name.lowercase(Locale.ROOT) }
        }

        fun fromAlpha2(alpha2: String): Country? {
            val upper = alpha2.uppercase(Locale.ROOT)
            val alpha3 = CountryUtils.alpha2ToAlpha3(upper)?.uppercase(Locale.ROOT) ?: return null
            return Country(code = alpha3, alpha2Code = upper)
        }

        fun fromAny(code: String): Country? {
            // A code is tried as alpha-3 first, and only if that lookup returns null is it tried
            // as alpha-2.
            return from(code) ?: fromAlpha2(code)
        }

        /**
         * NFD splits accented letters into a base letter plus combining marks, and the marks are
         * then removed, so "Côte" becomes "Cote".
         */
        private fun String.normalized(): String {
            val nfd = Normalizer.normalize(this, Normalizer.Form.NFD)
            val pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
            return pattern.matcher(nfd).replaceAll("")
        }

        fun search(query: String, countries: List<Country>): List<Country> {
            // An empty query returns the input list itself. The query is neither trimmed nor
            // checked for blanks, so a single space only matches names that contain a space.
            if (query.isEmpty()) return countries
            val normalizedQuery = query.normalized().lowercase(Locale.ROOT)
            return countries.filter { country ->
                country.name.normalized().lowercase(Locale.ROOT).contains(normalizedQuery) ||
                    country.code.lowercase(Locale.ROOT).contains(normalizedQuery) ||
                    country.alpha2Code.lowercase(Locale.ROOT).contains(normalizedQuery)
            }
        }
    }

    /**
     * Native flag emoji built from the ISO alpha-2 code.
     */
    val flagEmoji: String
        get() {
            // Each letter maps to a Unicode regional indicator starting at U+1F1E6 for 'A'. For
            // "US", 'U' gives U+1F1FA and 'S' gives U+1F1F8, and the pair renders as one flag.
            val upper = alpha2Code.uppercase(Locale.ROOT)
            return upper.map { char ->
                val offset = 0x1F1E6 + (char.code - 'A'.code)
                String(Character.toChars(offset))
            }.joinToString("")
        }

    /**
     * URL of the country's flag.
     */
    val flagUrl: String
        get() = CountryUtils.getFlagUrl(code)

    /**
     * Recomputed through CountryUtils on every read, so sorting or searching large lists repeats
     * the lookup for each comparison.
     */
    val name: String
        get() = CountryUtils.getCountryName(code)
}
