package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Raw rule of a condition, a required_if or a branch: `{field, operator, value}`.
 */
data class BranchingRuleRaw(
    @SerializedName("field") val field: String = "",
    @SerializedName("operator") val operator: String = "equals",
    @SerializedName("value") val value: JsonElement? = null,
)
