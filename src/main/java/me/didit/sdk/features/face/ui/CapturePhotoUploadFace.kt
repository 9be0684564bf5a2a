/*
 * Coroutine body that passes the bitmap, the recorded segment paths and the auto-capture flag to
 * the coordinator's upload manager. The upload manager is looked up on the coordinator each time
 * the body runs.
 */
package me.didit.sdk.features.face.ui

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.features.face.FaceCoordinator

/**
 * Uploads the captured photo together with the recorded segment paths.
 */
internal class CapturePhotoUploadFace(
  private val coordinator: FaceCoordinator,
  private val bitmap: Bitmap,
  private val segmentPaths: List<String>,
  private val isAuto: Boolean
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    coordinator.uploadManager.uploadFace(bitmap, segmentPaths, isAuto)
  }
}
