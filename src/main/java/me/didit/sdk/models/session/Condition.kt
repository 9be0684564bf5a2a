/*
 * Turns a raw visibility condition into typed rules and a logic operator; an absent rule list
 * becomes empty, and absent logic becomes "and".
 */
package me.didit.sdk.models.session

/**
 * Visibility condition: the [rules] combined with [logic].
 */
data class Condition(
    val rules: List<BranchingRule>,
    val logic: LogicOperator,
) {
    companion object {
        fun from(raw: ConditionRaw) = Condition(
            rules = raw.rules.orEmpty().map { BranchingRule.from(it) },
            logic = LogicOperator.from(raw.logic ?: "and"),
        )
    }
}
