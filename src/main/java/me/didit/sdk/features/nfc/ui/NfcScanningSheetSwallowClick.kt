package me.didit.sdk.features.nfc.ui

/**
 * No-op callback used by the scanning sheet.
 */
internal object NfcScanningSheetSwallowClick : () -> Unit {
    /**
     * Gives the sheet a click handler that does nothing.
     */
    override operator fun invoke() {}
}
