// Stand-in for Android Compose's LocalContext (androidx.compose.ui:ui on Android), which the desktop
// Compose artifacts lack. ComponentActivity's setContent stand-in provides the activity as its value.
@file:JvmName("AndroidCompositionLocalsStub")

package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> {
    error("CompositionLocal LocalContext not present")
}
