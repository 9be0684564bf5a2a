package me.didit.sdk.features.questionnaire.components.inputs

/** Key of a country row in the list, built from the country code. */
internal object CountryListBoxCountryKey : (Pair<String, String>) -> Any {
    /**
     * For example, code "FR" gives key "c-FR"; duplicate codes would give duplicate keys.
     */
    override fun invoke(it: Pair<String, String>): Any = "c-" + it.first
}
