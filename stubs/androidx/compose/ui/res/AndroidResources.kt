// Stand-in for Android Compose's stringResource(Int) and painterResource(Int), which the desktop
// Compose artifacts lack. Both resolve the id through the Android Context and the resources aapt built.
@file:JvmName("AndroidResourcesStub")

package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext

@Composable
fun stringResource(id: Int): String = LocalContext.current.resources.getString(id)

@Composable
fun stringResource(id: Int, vararg formatArgs: Any): String =
    LocalContext.current.resources.getString(id, *formatArgs)

/** The drawable's intrinsic size; the placeholder art is blank, so nothing is drawn. */
@Composable
fun painterResource(id: Int): Painter {
    val context = LocalContext.current
    return remember(id) {
        val drawable = context.resources.getDrawable(id, context.theme)
        BlankPainter(Size(drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat()))
    }
}

private class BlankPainter(override val intrinsicSize: Size) : Painter() {
    override fun DrawScope.onDraw() = Unit
}
