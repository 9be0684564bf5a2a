// Stand-in for androidx.camera.core.Camera, CameraInfo and CameraControl (CameraX is not served here):
// a camera of the stand-in device; its torch lights nothing.
package androidx.camera.core

interface CameraInfo {
    val lensFacing: Int
    val cameraSelector: CameraSelector
    fun hasFlashUnit(): Boolean
}

interface CameraControl {
    fun enableTorch(torch: Boolean)
}

interface Camera {
    val cameraInfo: CameraInfo
    val cameraControl: CameraControl
}
