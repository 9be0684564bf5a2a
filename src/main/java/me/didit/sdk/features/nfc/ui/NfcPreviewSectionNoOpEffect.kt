package me.didit.sdk.features.nfc.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Disposable effect for the preview video; nothing needs releasing on dispose.
 */
internal object NfcPreviewSectionNoOpEffect : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Returns a new result each time; its dispose does nothing.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        object : DisposableEffectResult {
                override fun dispose() {}
            }
}
