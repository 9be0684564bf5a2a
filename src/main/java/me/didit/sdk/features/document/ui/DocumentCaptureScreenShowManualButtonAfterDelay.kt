/*
 * Coroutine body that waits for the detection manager's manual-button delay and then shows the
 * manual capture button, but only if nothing is capturing and no image is held. A delay of 2.5
 * waits 2500 ms, and any fraction below a millisecond is truncated.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import me.didit.sdk.core.ml.DocumentDetectionManager

internal class DocumentCaptureScreenShowManualButtonAfterDelay(
    private val detectionManager: DocumentDetectionManager,
    private val isCapturingState: androidx.compose.runtime.MutableState<Boolean>,
    private val capturedImageState: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    private val showManualButtonState: androidx.compose.runtime.MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The manual button delay is given in seconds
        kotlinx.coroutines.delay((detectionManager.manualButtonDelay * 1000).toLong())
        // Both states are read after the wait, so a capture that starts or finishes during the
        // delay decides whether the button appears.
        if (!isCapturingState.value && capturedImageState.value == null
        ) {
            showManualButtonState.value = true
        }
    }
}
