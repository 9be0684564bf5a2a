/*
 * Holds a channel's retry limit, copied unchanged from its Gson-parsed raw counterpart.
 */
package me.didit.sdk.models.session

data class PhoneChannelInfo(
    val maxRetries: Int
) {
    companion object {
        fun from(raw: PhoneChannelInfoRaw): PhoneChannelInfo = PhoneChannelInfo(
            maxRetries = raw.maxRetries
        )
    }
}
