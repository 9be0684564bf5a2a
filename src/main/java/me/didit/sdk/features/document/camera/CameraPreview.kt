/*
 * Shows a CameraX PreviewView in Compose and starts the given CameraManager's session once the
 * view has a size, stopping it when the effect is disposed. The PreviewView is remembered, so
 * recompositions reuse one view. A change to lifecycleOwner, cameraManager or restartSignal
 * disposes the effect, which stops the session, and then starts it again.
 */
package me.didit.sdk.features.document.camera

import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.jvm.internal.Ref

/** Compose camera preview bound to [CameraManager]. */
@Composable
internal fun CameraPreview(
    cameraManager: CameraManager,
    modifier: Modifier = Modifier,
    restartSignal: Any? = null,
    onError: (Exception) -> Unit = {},
) {
  val context = LocalContext.current
  val lifecycleOwner = LocalLifecycleOwner.current
  val previewView = remember {
    PreviewView(context).apply {
      implementationMode = PreviewView.ImplementationMode.COMPATIBLE
      scaleType = PreviewView.ScaleType.FILL_CENTER
    }
  }

  DisposableEffect(lifecycleOwner, cameraManager, restartSignal) {
    // Set on dispose so that a layout callback arriving after the effect is gone cannot start a
    // session that nothing would stop.
    val isDisposed = Ref.BooleanRef()

    fun startCamera() {
      if (isDisposed.element) return
      cameraManager.setupAndStartSession(lifecycleOwner, previewView, onError)
    }

    // A view that already has a nonzero size, as on a restart of the effect, starts at once;
    // otherwise starting waits for layout.
    if (previewView.width > 0 && previewView.height > 0) {
      startCamera()
    } else {
      if (previewView.isLaidOut && !previewView.isLayoutRequested) {
        startCamera()
      } else {
        previewView.addOnLayoutChangeListener(
            object : android.view.View.OnLayoutChangeListener {
              override fun onLayoutChange(
                  view: android.view.View,
                  left: Int,
                  top: Int,
                  right: Int,
                  bottom: Int,
                  oldLeft: Int,
                  oldTop: Int,
                  oldRight: Int,
                  oldBottom: Int
              ) {
                // Removed first so the listener fires only once; otherwise later layout changes
                // would start the session again.
                view.removeOnLayoutChangeListener(this)
                startCamera()
              }
            })
      }
    }

    // Cleanup: set flag so startCamera no longer runs and stop the session.
    object : DisposableEffectResult {
      override fun dispose() {
        isDisposed.element = true
        cameraManager.stopSession()
      }
    }
  }

  AndroidView(
      factory = { previewView },
      modifier = modifier,
  )
}
