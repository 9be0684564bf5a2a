/*
 * Gson model of one channel entry; maxRetries defaults to zero.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

@Suppress("PropertyName")
data class PhoneChannelInfoRaw(
    @SerializedName("max_retries")
    val maxRetries: Int = 0
)
