/*
 * Lists the interface languages with their codes and native display names, and resolves one from a
 * code string or from the device locale. Both lookups pass the input through normalizeLanguageCode
 * and then compare it exactly, case included, against each entry's code.
 */
package me.didit.sdk.core.localization

import java.util.Locale

/**
 * Supported interface languages for the SDK.
 */
enum class SupportedLanguage(
    val code: String,
    val displayName: String,
    val androidResourceCode: String = code  // For locales that use different resource folder names
) {
    ENGLISH("en", "English"),
    ALBANIAN("sq", "Shqip"),
    ARABIC("ar", "العربية"),
    BULGARIAN("bg", "Български"),
    BENGALI("bn", "বাংলা"),
    BOSNIAN("bs", "Bosanski"),
    CATALAN("ca", "Català"),
    /**
     * The code carries a region, so a device locale of sr with country ME matches it through the
     * full-code lookup, and "cnr" reaches it through normalization.
     */
    MONTENEGRIN("sr-ME", "Crnogorski"),
    CZECH("cs", "Čeština"),
    DANISH("da", "Dansk"),
    GERMAN("de", "Deutsch"),
    GREEK("el", "Ελληνικά"),
    SPANISH("es", "Español"),
    ESTONIAN("et", "Eesti"),
    PERSIAN("fa", "فارسی"),
    FINNISH("fi", "Suomi"),
    FRENCH("fr", "Français"),
    HEBREW("he", "עברית", androidResourceCode = "iw"),  // Android uses 'iw' for Hebrew
    HINDI("hi", "हिन्दी"),
    CROATIAN("hr", "Hrvatski"),
    HUNGARIAN("hu", "Magyar"),
    ARMENIAN("hy", "Հայերեն"),
    INDONESIAN("id", "Bahasa Indonesia"),
    ITALIAN("it", "Italiano"),
    JAPANESE("ja", "日本語"),
    GEORGIAN("ka", "ქართული"),
    KAZAKH("kk", "Қазақша"),
    KOREAN("ko", "한국어"),
    KYRGYZ("ky", "Кыргызча"),
    LITHUANIAN("lt", "Lietuvių"),
    LATVIAN("lv", "Latviešu"),
    MACEDONIAN("mk", "Македонски"),
    MONGOLIAN("mn", "Монгол"),
    MALAY("ms", "Bahasa Melayu"),
    DUTCH("nl", "Nederlands"),
    NORWEGIAN("no", "Norsk"),
    POLISH("pl", "Polski"),
    PORTUGUESE("pt", "Português"),
    /**
     * Matched only through a country-qualified code: language pt with country BR gives "pt-BR"; pt
     * with country PT falls back to PORTUGUESE.
     */
    PORTUGUESE_BRAZIL("pt-BR", "Português (Brasil)"),
    ROMANIAN("ro", "Română"),
    RUSSIAN("ru", "Русский"),
    SLOVAK("sk", "Slovenčina"),
    SLOVENIAN("sl", "Slovenščina"),
    SOMALI("so", "Soomaali"),
    SERBIAN("sr", "Српски"),
    SWEDISH("sv", "Svenska"),
    THAI("th", "ไทย"),
    TURKISH("tr", "Türkçe"),
    UKRAINIAN("uk", "Українська"),
    UZBEK("uz", "O\u02bbzbek"),
    VIETNAMESE("vi", "Tiếng Việt"),
    CHINESE("zh", "中文"),
    CHINESE_SIMPLIFIED("zh-CN", "简体中文"),
    CHINESE_TRADITIONAL("zh-TW", "繁體中文");

    companion object {
        val default = ENGLISH

        /**
         * Map legacy/ISO language codes to resource codes.
         * - "cnr" (ISO 639-3 Montenegrin) -> "sr-ME"
         * - "iw" (legacy Hebrew) -> "he"
         * - "zh_CN" -> "zh-CN"
         */
        private fun normalizeLanguageCode(code: String): String {
            // Only underscores are rewritten and case is kept, so "zh_CN" becomes "zh-CN" and
            // matches, while "zh_cn" becomes "zh-cn" and matches nothing.
            return when (code) {
                "cnr" -> "sr-ME"
                "iw" -> "he"
                "in" -> "id"
                else -> code.replace("_", "-")
            }
        }

        /**
         * Find language by code.
         */
        fun fromCode(code: String): SupportedLanguage? {
            val normalized = normalizeLanguageCode(code)
            // Returns null when no entry's code equals the normalized value.
            return entries.find { it.code == normalized }
        }

        /**
         * Create from device locale.
         */
        fun fromDeviceLocale(): SupportedLanguage {
            val locale = Locale.getDefault()
            val languageCode = normalizeLanguageCode(locale.language)

            // Try full locale first (e.g., "pt-BR")
            if (locale.country.isNotEmpty()) {
                // For example, de with country DE gives "de-DE", which matches no entry, so the
                // language-only lookup below returns GERMAN.
                val fullCode = "$languageCode-${locale.country}"
                fromCode(fullCode)?.let { return it }
            }

            // Fall back to language only
            return fromCode(languageCode) ?: ENGLISH
        }
    }
}
