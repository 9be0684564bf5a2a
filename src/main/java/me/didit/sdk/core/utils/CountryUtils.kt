package me.didit.sdk.core.utils

import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale
import java.util.MissingResourceException
import me.didit.sdk.core.network.ApiConfig

/**
 * ISO 3166-1 country codes (alpha-2 and alpha-3), names, calling codes and flag images.
 */
object CountryUtils {

    /**
     * Built on first use from the JDK's ISO list and keyed by alpha-3, e.g. "ESP" to "ES".
     */
    private val alpha3ToAlpha2Map: Map<String, String> by lazy {
        Locale.getISOCountries().mapNotNull { alpha2 ->
            try {
                // Regions whose alpha-3 code is empty or missing are left out of the map.
                Locale("", alpha2).isO3Country.takeIf { it.isNotEmpty() }?.let { it to alpha2 }
            } catch (e: MissingResourceException) {
                null
            }
        }.toMap()
    }

    /**
     * Scans the map's values one by one; null when no country has this alpha-2 code.
     */
    fun alpha2ToAlpha3(alpha2: String): String? =
        alpha3ToAlpha2Map.entries.firstOrNull { it.value == alpha2.uppercase(Locale.ROOT) }?.key

    /**
     * Case-insensitive lookup; null for a code the JDK does not know.
     */
    fun alpha3ToAlpha2(alpha3: String): String? = alpha3ToAlpha2Map[alpha3.uppercase(Locale.ROOT)]

    /** The calling code without "+", such as "34" for ES. */
    fun alpha2ToCallingCode(alpha2: String): String? =
        PhoneNumberUtil.getInstance().getCountryCodeForRegion(alpha2.uppercase(Locale.ROOT)).takeIf { it != 0 }?.toString()

    /** The main country of a calling code, such as "US" for "1". */
    fun callingCodeToAlpha2(callingCode: String): String? =
        callingCode.removePrefix("+").toIntOrNull()
            ?.let { PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(it) }
            ?.takeIf { it != PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY && it != "ZZ" }

    /** The English name of a country given by its alpha-2 or alpha-3 code; the code itself when unknown. */
    fun getCountryName(code: String): String {
        // Codes that are not 2 or 3 long, or are unknown, are returned as given.
        val alpha2 = toAlpha2(code) ?: return code
        // Falls back to the code when the JDK has no English name for it.
        return Locale("", alpha2).getDisplayCountry(Locale.ENGLISH).ifEmpty { code }
    }

    /** The flag image of a country given by its alpha-2 or alpha-3 code, from the verification web. */
    fun getFlagUrl(code: String): String =
        "${ApiConfig.webUrl}/flags/${(toAlpha2(code) ?: code).lowercase(Locale.ROOT)}.png"

    /**
     * Dispatches by length only: "es" and "esp" both give "ES", while "Spain" gives null.
     */
    private fun toAlpha2(code: String): String? = when (code.length) {
        // A two-letter code must be in the ISO list, so an unknown pair gives null.
        2 -> code.uppercase(Locale.ROOT).takeIf { it in Locale.getISOCountries() }
        3 -> alpha3ToAlpha2(code)
        else -> null
    }
}
