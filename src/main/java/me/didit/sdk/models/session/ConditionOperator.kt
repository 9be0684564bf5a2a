/*
 * Holds the operators a rule may use and maps the API's operator strings onto them, so that an
 * unrecognized or missing string never fails parsing.
 */
package me.didit.sdk.models.session

/**
 * Operator of a [BranchingRule], as sent by the API ("equals", "not_equals", ...).
 */
enum class ConditionOperator(val value: String) {
    EQUALS("equals"),
    NOT_EQUALS("not_equals"),
    CONTAINS("contains"),
    GREATER_THAN("greater_than"),
    GREATER_THAN_OR_EQUALS("greater_than_or_equals"),
    LESS_THAN("less_than"),
    LESS_THAN_OR_EQUALS("less_than_or_equals"),
    IN("in"),
    NOT_IN("not_in"),
    IS_EMPTY("is_empty"),
    IS_NOT_EMPTY("is_not_empty");

    companion object {
        /**
         * Matching ignores case, so "EQUALS" and "equals" both give EQUALS; a null or unknown
         * string also falls back to EQUALS.
         */
        fun from(value: String?): ConditionOperator =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: EQUALS
    }
}
