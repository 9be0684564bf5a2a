// Stand-in for androidx.camera.core.CameraSelector (CameraX is not served here): chooses a camera of the
// stand-in device (see ProcessCameraProvider) by its lens facing.
package androidx.camera.core

class CameraSelector internal constructor(val lensFacing: Int) {

    internal fun select(cameras: List<CameraInfo>): CameraInfo? = cameras.firstOrNull { it.lensFacing == lensFacing }

    override fun equals(other: Any?): Boolean = other is CameraSelector && other.lensFacing == lensFacing

    override fun hashCode(): Int = lensFacing

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)

        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}
