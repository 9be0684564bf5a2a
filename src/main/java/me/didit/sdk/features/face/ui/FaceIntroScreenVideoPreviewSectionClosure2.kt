package me.didit.sdk.features.face.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal object FaceIntroScreenVideoPreviewSectionClosure2 : Function1<DisposableEffectScope, DisposableEffectResult> {

    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
        return effectScope.onDispose { }
    }
}
