// Stand-in for Android Compose's android.graphics.Bitmap.asImageBitmap() (androidx.compose.ui.graphics on
// Android), which the desktop Compose artifacts lack: the bitmap's pixels are copied into an image that
// desktop Compose can draw.
@file:JvmName("AndroidImageBitmapStub")

package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.awt.image.BufferedImage

fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    val image = BufferedImage(maxOf(1, width), maxOf(1, height), BufferedImage.TYPE_INT_ARGB)
    if (width > 0 && height > 0) image.setRGB(0, 0, width, height, pixels, 0, width)
    return image.toComposeImageBitmap()
}
