package me.didit.sdk.features.nfc.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import me.didit.sdk.features.nfc.NfcCoordinator

/**
 * Error action: opens the NFC settings (falling back to the wireless settings if that fails,
 * ignoring any further failure) and then asks the coordinator to retry scanning.
 */
internal class NfcIntroScreenOpenNfcSettingsAndRetry(
    private val context: Context,
    private val coordinator: NfcCoordinator,
) : () -> Unit {

    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity.
     */
    override fun invoke() {
        // Try to open NFC settings.
        try {
            // Scanning is retried afterwards whether or not either settings screen opened.
            val intent = Intent(Settings.ACTION_NFC_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            context.startActivity(intent)
        } catch (e: Exception) {
            // The NFC settings screen could not be started, so the wireless settings screen is
            // tried instead. A failure there is ignored.
            try {
                val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                context.startActivity(intent)
            } catch (_: Exception) {}
        }

        // Retry scanning state.
        coordinator.retryScanning()
    }
}
