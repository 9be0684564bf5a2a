package me.didit.sdk.models.session

data class PhoneCountryChannels(
    val name: String,
    val channels: Map<PhoneChannel, PhoneChannelInfo>
) {
    /** Get available channels sorted by value */
    fun getAvailableChannels(): List<PhoneChannel> {
        // Sorts by wire value: sms, telegram, viber, whatsapp.
        return channels.keys.sortedBy { it.value }
    }

    /** Check if a channel is available for this country */
    fun isChannelAvailable(channel: PhoneChannel): Boolean {
        return channels.containsKey(channel)
    }

    /** Get max retries for a channel */
    fun maxRetries(channel: PhoneChannel): Int? {
        // Null means the channel is unavailable, which is not the same as 0 retries.
        return channels[channel]?.maxRetries
    }

    companion object {
        fun from(raw: PhoneCountryChannelsRaw): PhoneCountryChannels {
            // Unknown channel keys are dropped, and null channels become an empty map. Keys
            // differing only in case, like "SMS" and "sms", collapse to one entry; toMap keeps the
            // last.
            val channelsMap = raw.channels?.mapNotNull { (key, value) ->
                val phoneChannel = PhoneChannel.from(key) ?: return@mapNotNull null
                phoneChannel to PhoneChannelInfo.from(value)
            }?.toMap() ?: emptyMap()

            return PhoneCountryChannels(
                name = raw.name,
                channels = channelsMap
            )
        }
    }
}
