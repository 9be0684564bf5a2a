package me.didit.sdk.core.network

/** Formats an error map entry as "key: value", joining list values with ", ". */
internal object KybApiParseErrorMessageFormatCompanyDataEntry : (Map.Entry<*, *>) -> CharSequence {
    override fun invoke(entry: Map.Entry<*, *>): CharSequence {
        val value = entry.value
        // A null value prints as "null". E.g. key "name" with ["a", "b"] gives "name: a, b".
        val valueString = when (value) {
            is List<*> -> value.joinToString(", ")
            else -> value.toString()
        }
        return "${entry.key}: $valueString"
    }
}
