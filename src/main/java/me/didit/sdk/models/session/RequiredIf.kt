package me.didit.sdk.models.session

/**
 * Conditional requirement: the question is required when the [rules] combined with [logic] hold.
 */
data class RequiredIf(
    val rules: List<BranchingRule>,
    val logic: LogicOperator,
) {
    companion object {
        /**
         * An explicit JSON null can still reach these fields through Gson, so null rules become an
         * empty list and null logic becomes "and".
         */
        fun from(raw: RequiredIfRaw) = RequiredIf(
            rules = raw.rules.orEmpty().map { BranchingRule.from(it) },
            logic = LogicOperator.from(raw.logic ?: "and"),
        )
    }
}
