/*
 * Reports whether the device has an NFC adapter and whether it is switched on, and estimates how
 * far down the device the antenna sits. Each check looks up the adapter afresh through getAdapter,
 * and MIDDLE is the fallback position whenever any piece of antenna information is missing.
 */
package me.didit.sdk.features.nfc

import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.os.Build
import me.didit.sdk.features.nfc.models.NfcAntennaPosition

internal object NfcAvailability {

    fun isAvailable(context: Context): Boolean {
        return getAdapter(context) != null
    }

    fun isEnabled(context: Context): Boolean {
        return getAdapter(context)?.isEnabled == true
    }

    fun isPassportReadingAvailable(context: Context): Boolean {
        return isAvailable(context) && isEnabled(context)
    }

    fun getAntennaPosition(context: Context): NfcAntennaPosition {
        // The antenna info calls below only exist from API level 34 onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return NfcAntennaPosition.MIDDLE
        }
        val nfcAdapter = getAdapter(context) ?: return NfcAntennaPosition.MIDDLE
        val antennaInfo = nfcAdapter.getNfcAntennaInfo() ?: return NfcAntennaPosition.MIDDLE

        val height = antennaInfo.getDeviceHeight()
        // Guards the division below against a zero or negative height.
        if (height <= 0) return NfcAntennaPosition.MIDDLE
        val antenna = antennaInfo.getAvailableNfcAntennas().firstOrNull()
            ?: return NfcAntennaPosition.MIDDLE
        // Only the first listed antenna is used. For example, locationY 40 with height 150 gives
        // 0.27, which is TOP, while 50/150 gives 0.333, which is not below 0.33 and so is MIDDLE.
        val yRatio = antenna.getLocationY().toFloat() / height
        return when {
            yRatio < 0.33f -> NfcAntennaPosition.TOP
            yRatio < 0.66f -> NfcAntennaPosition.MIDDLE
            else -> NfcAntennaPosition.BOTTOM
        }
    }

    fun getAdapter(context: Context): NfcAdapter? {
        // The safe cast yields null when no NFC service exists, so callers get null rather than an
        // exception.
        val nfcManager = context.getSystemService(Context.NFC_SERVICE) as? NfcManager
        return nfcManager?.defaultAdapter
    }
}
