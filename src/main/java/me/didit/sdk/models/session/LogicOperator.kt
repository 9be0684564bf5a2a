package me.didit.sdk.models.session

/**
 * Logic operator for combining condition rules.
 */
enum class LogicOperator(val value: String) {
    AND("and"),
    OR("or");

    companion object {
        /**
         * Case-sensitive, so only "or" gives OR. Every other string, even "OR", gives AND.
         */
        fun from(value: String): LogicOperator =
            entries.firstOrNull { it.value == value } ?: AND
    }
}
