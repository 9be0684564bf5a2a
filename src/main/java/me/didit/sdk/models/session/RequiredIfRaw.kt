package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Raw conditional requirement of a question or graph node: `{rules, logic}`.
 */
data class RequiredIfRaw(
    @SerializedName("rules") val rules: List<BranchingRuleRaw> = emptyList(),
    @SerializedName("logic") val logic: String = "and",
)
