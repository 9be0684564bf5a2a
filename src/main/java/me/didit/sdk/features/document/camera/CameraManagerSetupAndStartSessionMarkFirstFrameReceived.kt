/*
 * Stream-state observer that setupAndStartSession attaches to the preview. The first STREAMING
 * state sets the manager's first-frame flag and logs once; other states leave it alone, so only
 * the manager resets it.
 */
package me.didit.sdk.features.document.camera

import android.util.Log
import androidx.camera.view.PreviewView
import me.didit.sdk.core.utils.SdkLogger

/** Marks the first frame as received once the preview starts streaming. */
internal class CameraManagerSetupAndStartSessionMarkFirstFrameReceived(private val manager: CameraManager) :
    (PreviewView.StreamState) -> Unit {
  override fun invoke(state: PreviewView.StreamState) {
    if (state == PreviewView.StreamState.STREAMING && !manager._isFirstFrameReceived.value) {
      manager._isFirstFrameReceived.value = true
      if (SdkLogger.isEnabled()) {
        Log.d("DiditSDK", "[CameraManager] First preview frame received")
      }
    }
  }
}
