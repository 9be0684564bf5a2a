package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Available OTP delivery channels for phone verification.
 */
enum class PhoneChannel(val value: String, val displayName: String) {
    /**
     * Serialized name must equal value, or Gson parsing and from() would disagree.
     */
    @SerializedName("sms")
    SMS("sms", "SMS"),

    @SerializedName("whatsapp")
    WHATSAPP("whatsapp", "WhatsApp"),

    @SerializedName("telegram")
    TELEGRAM("telegram", "Telegram"),

    @SerializedName("viber")
    VIBER("viber", "Viber");

    /**
     * Icon color for this channel.
     */
    fun getIconColor(): String = when (this) {
        SMS -> "#9DA1A1"
        WHATSAPP -> "#075E54"
        TELEGRAM -> "#0088cc"
        VIBER -> "#7360F2"
    }

    /**
     * Icon name for this channel.
     */
    fun getIconName(): String = when (this) {
        SMS -> "messages"
        WHATSAPP -> "whatsapp"
        TELEGRAM -> "telegram"
        VIBER -> "viber"
    }

    /**
     * Whether this channel should use the custom UI icon.
     */
    val usesCustomIcon: Boolean
        get() = true

    companion object {
        /**
         * Case-insensitive match on value; unknown or unsupported strings return null so callers
         * can skip them.
         */
        fun from(value: String): PhoneChannel? = entries.find { it.value.equals(value, ignoreCase = true) }
    }
}
