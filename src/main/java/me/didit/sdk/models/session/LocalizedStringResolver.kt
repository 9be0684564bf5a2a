package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Resolves a localized string from a JsonElement that can be either
 * a simple String or a Dict<String, String> keyed by language code.
 */
internal object LocalizedStringResolver {
    /**
     * For {"es":"Hola","en":"Hi"} with language "fr", the result is "Hi". A bare string is
     * returned whatever the language.
     */
    fun resolve(element: JsonElement?, language: String = "en", fallbackLanguage: String = "en"): String? {
        if (element == null || element.isJsonNull) return null
        // Only JSON strings are returned as they are. Numbers, booleans and arrays give null.
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            return element.asString
        }
        if (element.isJsonObject) {
            val obj = element.asJsonObject
            // Try requested language, then the fallback language, then "en", then first available
            return obj.get(language)?.asString
                ?: obj.get(fallbackLanguage)?.asString
                ?: obj.get("en")?.asString
                ?: obj.entrySet().firstOrNull()?.value?.asString
        }
        return null
    }
}
