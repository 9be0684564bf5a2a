/*
 * Holds a rule's comparison value in typed form and reads it back as a string, a number or a list.
 * from builds the right subtype from JSON, and the three getters convert between the subtypes, so
 * an operator can read whichever form it needs.
 */
package me.didit.sdk.models.session

import com.google.gson.JsonElement

/**
 * The value a [BranchingRule] compares an answer with: a string, a number, a boolean or a list.
 */
sealed class RuleValue {
    data class StringValue(val value: String) : RuleValue()
    data class NumberValue(val value: Double) : RuleValue()
    data class BooleanValue(val value: Boolean) : RuleValue()
    data class ArrayValue(val value: List<String>) : RuleValue()

    /**
     * Numbers render through Double.toString, so 5 gives "5.0", and arrays are joined with commas,
     * so ["a","b"] gives "a,b".
     */
    val stringValue: String? get() = when (this) {
        is StringValue -> value
        is NumberValue -> value.toString()
        is BooleanValue -> value.toString()
        is ArrayValue -> value.joinToString(",")
    }

    /**
     * Strings are trimmed before parsing, so " 3 " gives 3.0 and "abc" gives null; booleans and
     * arrays have no number.
     */
    val doubleValue: Double? get() = when (this) {
        is StringValue -> value.trim().toDoubleOrNull()
        is NumberValue -> value
        is BooleanValue -> null
        is ArrayValue -> null
    }

    /**
     * A scalar is wrapped as a one-item list, so NumberValue(2.0) gives ["2.0"].
     */
    val arrayValue: List<String>? get() = when (this) {
        is ArrayValue -> value
        else -> stringValue?.let { listOf(it) }
    }

    companion object {
        /**
         * JSON null or a missing element gives no value at all, which is different from an empty
         * string.
         */
        fun from(element: JsonElement?): RuleValue? {
            if (element == null || element.isJsonNull) return null
            if (element.isJsonArray) {
                // Only primitive items are kept, each as its string form, so [1, "a", {}] gives
                // ["1", "a"].
                return ArrayValue(element.asJsonArray.mapNotNull { item ->
                    if (item.isJsonPrimitive) item.asString else null
                })
            }
            // A JSON object is not a valid value and yields null.
            if (!element.isJsonPrimitive) return null
            val primitive = element.asJsonPrimitive
            return when {
                primitive.isBoolean -> BooleanValue(primitive.asBoolean)
                // Every number becomes a Double, whether the JSON held 3 or 3.5.
                primitive.isNumber -> NumberValue(primitive.asDouble)
                else -> StringValue(primitive.asString)
            }
        }
    }
}
