package me.didit.sdk.core.network

import com.google.gson.annotations.SerializedName

/**
 * Uses Gson @SerializedName to match API snake_case keys.
 */
data class EmailVerifyResponse(
    @SerializedName("code_size") val codeSize: Int? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("next_step") val nextStep: String? = null,
    @SerializedName("valid") val valid: Boolean? = null,
    @SerializedName("status") val status: String? = null
) {
    /** Whether a code was sent (code_size is present) */
    val isCodeSent: Boolean get() = codeSize != null
}
