/*
 * Typed branching step built from its Gson-parsed BranchRaw form by converting each rule and the
 * logic string.
 */
package me.didit.sdk.models.session

data class Branch(
    val id: String?,
    val rules: List<BranchingRule>,
    val logic: LogicOperator,
    val goto: String,
) {
    companion object {
        fun from(raw: BranchRaw) = Branch(
            id = raw.id,
            rules = raw.rules.map { BranchingRule.from(it) },
            logic = LogicOperator.from(raw.logic),
            goto = raw.goto,
        )
    }
}
