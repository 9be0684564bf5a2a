/*
 * Gson shape of a branch, where rules default to empty and logic to "and" when built through the
 * Kotlin constructor.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

data class BranchRaw(
    @SerializedName("id") val id: String? = null,
    @SerializedName("rules") val rules: List<BranchingRuleRaw> = emptyList(),
    @SerializedName("logic") val logic: String = "and",
    @SerializedName("goto") val goto: String,
)
