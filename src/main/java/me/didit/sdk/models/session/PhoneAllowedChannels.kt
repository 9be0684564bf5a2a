package me.didit.sdk.models.session

/**
 * Phone allowed channels configuration for localized SMS / WhatsApp support.
 */
data class PhoneAllowedChannels(
    val countries: Map<String, PhoneCountryChannels>
) {
    /** Check if a country is in the allowed list. Case-insensitive. */
    fun isCountryAllowed(countryCode: String): Boolean =
        countries.containsKey(countryCode.uppercase())

    /** Get allowed channels for a country. Falls back to [PhoneChannel.SMS] if not found. */
    fun channels(countryCode: String): List<PhoneChannel> =
        countries[countryCode.uppercase()]?.getAvailableChannels() ?: listOf(PhoneChannel.SMS)

    /** Get the raw PhoneCountryChannels for a country, or null. */
    fun countryChannels(countryCode: String): PhoneCountryChannels? =
        countries[countryCode.uppercase()]

    /** Get the default channel for a country. Prefers WHATSAPP > SMS > first available. */
    fun defaultChannel(countryCode: String): PhoneChannel {
        // An unknown country yields [SMS], so the result is WHATSAPP only when the country lists
        // it. Otherwise it is SMS when listed or when nothing is available.
        val available = channels(countryCode)
        return when {
            available.contains(PhoneChannel.WHATSAPP) -> PhoneChannel.WHATSAPP
            available.contains(PhoneChannel.SMS) -> PhoneChannel.SMS
            else -> available.firstOrNull() ?: PhoneChannel.SMS
        }
    }

    /** Whether any country restrictions are configured. */
    val hasCountryRestrictions: Boolean get() = countries.isNotEmpty()

    /** Number of configured country restrictions. */
    val countryCount: Int get() = countries.size

    /** List of allowed country codes. */
    fun allowedCountryCodes(): List<String> = countries.keys.toList()

    companion object {
        fun from(raw: Map<String, PhoneCountryChannelsRaw>?): PhoneAllowedChannels? {
            // A missing or empty map gives null, not an instance with no countries. So
            // hasCountryRestrictions is always true on a result of from().
            if (raw.isNullOrEmpty()) return null
            // Keys are kept as given while every lookup uppercases the code, so a lowercase key is
            // never matched.
            return PhoneAllowedChannels(
                countries = raw.mapValues { (_, v) -> PhoneCountryChannels.from(v) }
            )
        }
    }
}
