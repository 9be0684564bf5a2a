/*
 * Coroutine body that uploads one captured bitmap through the upload manager with the CAMERA_SCAN
 * method. The side becomes a boolean that is true only for BACK. The front camera image is read
 * from its state when the upload runs, not when this object is built, so a later change to that
 * state is sent.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.ImageCaptureMethod

internal class DocumentCaptureScreenUploadCapturedImage(
    private val uploadManager: DocumentUploadManager,
    private val bitmap: android.graphics.Bitmap,
    private val docType: DocumentType,
    private val countryCode: String,
    private val side: DocumentCaptureSide,
    private val videoSegments: List<ByteArray>,
    private val frontCameraImageState: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        uploadManager.uploadDocument(
            bitmap,
            docType,
            countryCode,
            ImageCaptureMethod.CAMERA_SCAN,
            side == DocumentCaptureSide.BACK,
            frontCameraImageState.value,
            videoSegments
        )
    }
}
