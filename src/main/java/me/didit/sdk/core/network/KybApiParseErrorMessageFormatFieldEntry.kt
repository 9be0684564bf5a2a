/*
 * Turns one error-map entry into "key: value" text, joining a list value with ", ". For example, a
 * field with errors [a, b] reads "field: a, b".
 */
package me.didit.sdk.core.network

internal object KybApiParseErrorMessageFormatFieldEntry : (Map.Entry<*, *>) -> CharSequence {
    override fun invoke(entry: Map.Entry<*, *>): CharSequence {
        val value = entry.value
        val valueString = when (value) {
            is List<*> -> value.joinToString(", ")
            else -> value.toString()
        }
        return "${entry.key}: $valueString"
    }
}
