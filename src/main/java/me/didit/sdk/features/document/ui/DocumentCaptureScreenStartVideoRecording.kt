/*
 * Coroutine body that waits 500 ms and then starts the segment recorder, but only if the camera is
 * ready and no capture is in progress. If either check fails, it returns without recording.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import me.didit.sdk.core.ml.VideoSegmentRecorder

internal class DocumentCaptureScreenStartVideoRecording(
    private val videoRecorder: VideoSegmentRecorder,
    private val isCameraReadyState: androidx.compose.runtime.State<Boolean>,
    private val isCapturingState: androidx.compose.runtime.MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        kotlinx.coroutines.delay(500L)
        // Both states are read after the delay, so they reflect the camera's state at that moment
        // rather than at launch.
        if (isCameraReadyState.value && !isCapturingState.value
        ) {
            videoRecorder.start()
        }
    }
}
