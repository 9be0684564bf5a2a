/*
 * Singleton handler that sends a camera exception to the event service. It is tagged as an
 * unexpected face-camera error in the passive liveness step and records the exception class.
 */
package me.didit.sdk.features.face.ui

import me.didit.sdk.core.network.EventService
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep

internal object PassiveFaceCaptureScreenLogCameraError : (Exception) -> Unit {
    override operator fun invoke(error: Exception) {
        // If the exception has no message, its simple class name is sent instead, for example
        // "IllegalStateException".
        EventService.cameraErrorLog(
            code = "UNEXPECTED_CAMERA_ERROR",
            step = SessionEventStep.FACE_PASSIVE_LIVENESS,
            component = SessionEventComponent.FACE_CAMERA,
            message = error.message ?: error::class.java.simpleName,
            metadata = mapOf(
                "exception_class" to error::class.java.name,
                "source" to "CameraManager.setupAndStartSession",
            ),
        )
    }
}
