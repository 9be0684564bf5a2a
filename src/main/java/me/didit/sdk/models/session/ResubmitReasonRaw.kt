package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** Why a feature of a resubmitted session has to be done again. */
data class ResubmitReasonRaw(
    @SerializedName("feature") val feature: String? = null,
    @SerializedName("reason") val reason: String? = null,
)
