package me.didit.sdk.models.session

/**
 * A rule comparing the answer of the node [field] with [value].
 */
data class BranchingRule(
    val field: String,
    val operator: ConditionOperator,
    val value: RuleValue?,
) {
    companion object {
        /**
         * An unknown operator name becomes EQUALS, through ConditionOperator.from.
         */
        fun from(raw: BranchingRuleRaw) = BranchingRule(
            field = raw.field,
            operator = ConditionOperator.from(raw.operator),
            value = RuleValue.from(raw.value),
        )
    }
}
