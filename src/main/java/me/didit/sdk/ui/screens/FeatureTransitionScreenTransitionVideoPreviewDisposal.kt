/*
 * DisposableEffect body that registers nothing; the dispose of its result is empty, so leaving
 * composition releases no resources.
 */
package me.didit.sdk.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * DisposableEffect block whose disposal does nothing.
 */
internal object FeatureTransitionScreenTransitionVideoPreviewDisposal : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        object : DisposableEffectResult {
            override fun dispose() {}
        }
}
