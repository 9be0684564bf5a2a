package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Raw visibility condition of a question or graph node: `{rules, logic}`.
 */
data class ConditionRaw(
    @SerializedName("rules") val rules: List<BranchingRuleRaw> = emptyList(),
    @SerializedName("logic") val logic: String = "and",
)
