package me.didit.sdk.features.document.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

// Turns the cover to 180 degrees.
internal fun DocumentPreviewAnimationTurnCoverOver(
    coverAngle: Animatable<Float, AnimationVector1D>
): suspend CoroutineScope.() -> Unit = {
    coverAngle.animateTo(180f, tween(800, easing = LinearEasing))
}
