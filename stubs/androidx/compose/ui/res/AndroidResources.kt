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
    private var colorFilter: ColorFilter? = null

    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
        this.colorFilter = colorFilter
        return true
    }

    override fun DrawScope.onDraw() {
        val shape = shape ?: return
        // The stroke has no public reader: it stands in the drawable's constant state.
        val state = checkNotNull(shape.constantState)
        fun field(name: String) = state.javaClass.getField(name).apply { isAccessible = true }.get(state)
        val scale = size.width / intrinsicSize.width
        val strokeWidth = (field("mStrokeWidth") as Int) * scale
        val argb = if (strokeWidth > 0) (field("mStrokeColors") as ColorStateList).defaultColor else shape.color!!.defaultColor
        val style = if (strokeWidth > 0) Stroke(strokeWidth) else Fill
        val inset = strokeWidth / 2
        val topLeft = Offset(inset, inset)
        val inner = Size(size.width - strokeWidth, size.height - strokeWidth)
        if (shape.shape == GradientDrawable.OVAL) {
            drawOval(Color(argb), topLeft, inner, style = style, colorFilter = colorFilter)
        } else {
            val radius = shape.cornerRadius * scale
            drawRoundRect(Color(argb), topLeft, inner, CornerRadius(radius), style, colorFilter = colorFilter)
        }
    }
}
