/*
 * Gson model of a country's channels; PhoneCountryChannels.from drops keys matching no
 * PhoneChannel.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

@Suppress("PropertyName")
data class PhoneCountryChannelsRaw(
    @SerializedName("name")
    val name: String,

    @SerializedName("channels")
    val channels: Map<String, PhoneChannelInfoRaw>? = null
)
