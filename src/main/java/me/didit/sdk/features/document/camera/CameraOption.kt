package me.didit.sdk.features.document.camera

import androidx.camera.core.CameraSelector

/**
 * Camera option.
 *
 * @param id Camera identifier.
 * @param label Camera label.
 * @param selector Camera selector.
 * @param isFront Whether the camera is a front camera.
 * @param physicalCameraId Physical camera id, if any.
 */
internal data class CameraOption(
    val id: String,
    val label: String,
    val selector: CameraSelector,
    val isFront: Boolean,
    val physicalCameraId: String? = null,
)
