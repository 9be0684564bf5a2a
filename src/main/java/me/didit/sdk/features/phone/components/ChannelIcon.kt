package me.didit.sdk.features.phone.components

import me.didit.sdk.R
import me.didit.sdk.models.session.PhoneChannel

/** Drawable of a code delivery channel's icon (ic_ + [PhoneChannel.getIconName]); the SMS icon when none is chosen. */
fun channelIconRes(channel: PhoneChannel?): Int = when (channel) {
    // The when has no else, so a new PhoneChannel value won't compile until it gets a branch here.
    PhoneChannel.WHATSAPP -> R.drawable.ic_whatsapp
    PhoneChannel.TELEGRAM -> R.drawable.ic_telegram
    PhoneChannel.VIBER -> R.drawable.ic_viber
    // SMS and "no channel chosen" share the messages icon.
    PhoneChannel.SMS, null -> R.drawable.ic_messages
}
