package me.didit.sdk.core.network

import com.google.gson.annotations.SerializedName

/**
 * Response of the phone verification endpoint.
 *
 * Depending on the call it carries either verification status fields
 * or the size of the code that was sent (`code_size`).
 */
data class PhoneVerifyResponse(
    @SerializedName("code_size") val codeSize: Int? = null,
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("preferred_channel") val preferredChannel: String? = null,
    @SerializedName("next_step") val nextStep: String? = null,
    @SerializedName("valid") val valid: Boolean? = null,
    @SerializedName("status") val status: String? = null
) {
    /** Whether the API confirmed the code was sent to the phone */
    val isCodeSent: Boolean get() = codeSize != null
}
