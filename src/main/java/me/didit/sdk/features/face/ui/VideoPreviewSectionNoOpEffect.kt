/*
 * DisposableEffect body for effects that must return a result but have nothing to release. It
 * registers an empty onDispose.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object VideoPreviewSectionNoOpEffect : Function1<DisposableEffectScope, DisposableEffectResult> {

    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
        return effectScope.onDispose { }
    }
}
