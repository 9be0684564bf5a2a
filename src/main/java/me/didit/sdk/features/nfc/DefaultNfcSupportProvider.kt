package me.didit.sdk.features.nfc

import android.content.Context
import me.didit.sdk.core.nfc.NfcSupportProvider

/**
 * Default NFC support implementation backed by [NfcAvailability].
 */
public class DefaultNfcSupportProvider : NfcSupportProvider {
    /** Returns whether NFC is available on the current device. */
    override fun isAvailable(context: Context): Boolean = NfcAvailability.isAvailable(context)
}
