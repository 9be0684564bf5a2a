/*
 * Composable contract for the NFC step: feature progress plus close and completion callbacks.
 */
package me.didit.sdk.core.nfc

import androidx.compose.runtime.Composable

interface NfcStepRenderer {

    @Composable
    fun Render(
        currentFeatureIndex: Int,
        totalFeatures: Int,
        onClose: (() -> Unit)?,
        onComplete: (Any?) -> Unit
    )
}
