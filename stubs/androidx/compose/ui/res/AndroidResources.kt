// Stand-in for Android Compose's stringResource(Int) and painterResource(Int), which the desktop
// Compose artifacts lack. Both resolve the id through the Android Context and the resources aapt built.
@file:JvmName("AndroidResourcesStub")

package androidx.compose.ui.res

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext

@Composable
fun stringResource(id: Int): String = LocalContext.current.resources.getString(id)

@Composable
fun stringResource(id: Int, vararg formatArgs: Any): String =
    LocalContext.current.resources.getString(id, *formatArgs)

/** The drawable at its intrinsic size; an XML shape is drawn with its fill or stroke and corners. */
@Composable
fun painterResource(id: Int): Painter {
    val context = LocalContext.current
    return remember(id) { ShapePainter(context.resources.getDrawable(id, context.theme)) }
}

private class ShapePainter(drawable: Drawable) : Painter() {
    override val intrinsicSize = Size(drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
    private val shape = drawable as? GradientDrawable
    // The stroke has no public reader: it stands in the drawable's constant state.
    private val state = shape?.constantState
    private val strokeWidth = state?.let { it.javaClass.getField("mStrokeWidth").apply { isAccessible = true }.get(it) as Int } ?: 0
    private val argb = if (strokeWidth > 0) {
        (state!!.javaClass.getField("mStrokeColors").apply { isAccessible = true }.get(state) as ColorStateList).defaultColor
    } else {
        shape?.color?.defaultColor
    }
    private var colorFilter: ColorFilter? = null

    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
        this.colorFilter = colorFilter
        return true
    }

    override fun DrawScope.onDraw() {
        // Drawables other than XML shapes draw nothing here, unlike Compose, which draws vectors
        // and raster images and throws for shapes.
        val shape = shape ?: return
        val color = Color(argb ?: return)
        val scale = size.width / intrinsicSize.width
        val stroke = strokeWidth * scale
        val style = if (stroke > 0) Stroke(stroke) else Fill
        val topLeft = Offset(stroke / 2, stroke / 2)
        val inner = Size(size.width - stroke, size.height - stroke)
        if (shape.shape == GradientDrawable.OVAL) {
            drawOval(color, topLeft, inner, style = style, colorFilter = colorFilter)
        } else {
            drawRoundRect(color, topLeft, inner, CornerRadius(shape.cornerRadius * scale), style, colorFilter = colorFilter)
        }
    }
}
