// Stand-in for androidx.camera.view.PreviewView (CameraX is not served here): a View that takes the
// preview stream of the stand-in camera (see ProcessCameraProvider). It draws nothing; its
// previewStreamState turns STREAMING when frames flow into it and IDLE when they stop.
package androidx.camera.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.camera.core.Preview
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class PreviewView(context: Context) : View(context) {

    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    enum class ScaleType { FILL_CENTER }

    enum class StreamState { IDLE, STREAMING }

    /**
     * Only stored; CameraX uses it to choose between SurfaceView and TextureView.
     */
    var implementationMode: ImplementationMode = ImplementationMode.PERFORMANCE

    var scaleType: ScaleType = ScaleType.FILL_CENTER

    private val streamState = MutableLiveData(StreamState.IDLE)
    private val mainHandler = Handler(Looper.getMainLooper())

    val previewStreamState: LiveData<StreamState> get() = streamState

    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { request ->
        request.setStreamListener { streaming ->
            val state = if (streaming) StreamState.STREAMING else StreamState.IDLE
            if (Looper.myLooper() == Looper.getMainLooper()) {
                streamState.setValue(state)
            } else {
                mainHandler.post { streamState.setValue(state) }
            }
        }
    }
}
