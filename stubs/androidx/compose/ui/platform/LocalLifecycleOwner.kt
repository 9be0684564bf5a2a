// Stand-in for Android Compose's androidx.compose.ui.platform.LocalLifecycleOwner, which the desktop
// Compose artifacts lack: on Android it is the same CompositionLocal as
// androidx.lifecycle.compose.LocalLifecycleOwner (lifecycle-runtime-compose), which is served.
@file:JvmName("LocalLifecycleOwnerStub")

package androidx.compose.ui.platform

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.lifecycle.LifecycleOwner

val LocalLifecycleOwner: ProvidableCompositionLocal<LifecycleOwner>
    get() = androidx.lifecycle.compose.LocalLifecycleOwner
