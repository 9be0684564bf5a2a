// Stand-in for Android Compose's Font(resId, weight, style), which the desktop Compose artifacts
// lack: the font file is read from the application's resources when Compose first needs it.
@file:JvmName("AndroidFontStub")

package androidx.compose.ui.text.font

import android.content.Context

fun Font(resId: Int, weight: FontWeight = FontWeight.Normal, style: FontStyle = FontStyle.Normal): Font =
    androidx.compose.ui.text.platform.Font(
        identity = "android-resource-$resId",
        getData = { currentApplication().resources.openRawResource(resId).use { it.readBytes() } },
        weight = weight,
        style = style,
    )

private fun currentApplication(): Context =
    Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
