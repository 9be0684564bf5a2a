// Stand-in for androidx.activity.compose.setContent. Desktop Compose cannot draw into an Android window,
// so the content is composed headless into an ImageComposeScene, on the main thread's dispatcher, with
// the activity as LocalContext, ViewModelStoreOwner and LifecycleOwner. A frame is rendered on the main
// looper every 16 ms while the activity lives, which runs animations and frame-timed effects.
@file:JvmName("SetContentStub")

package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.Dispatchers

private const val FRAME_MILLIS = 16L

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    // A second call starts a fresh scene and loses state; the real one reuses its ComposeView.
    composeScene?.close()
    val metrics = resources.displayMetrics
    val scene = ImageComposeScene(
        width = metrics.widthPixels,
        height = metrics.heightPixels,
        density = Density(metrics.density),
        coroutineContext = Dispatchers.Main,
    ) {
        CompositionLocalProvider(
            LocalContext provides this,
            LocalViewModelStoreOwner provides this,
            LocalLifecycleOwner provides this,
        ) {
            content()
        }
    }
    composeScene = scene
    val handler = Handler(Looper.getMainLooper())
    handler.post(object : Runnable {
        override fun run() {
            if (composeScene !== scene) return
            scene.render(SystemClock.uptimeMillis() * 1_000_000L)
            handler.postDelayed(this, FRAME_MILLIS)
        }
    })
}
