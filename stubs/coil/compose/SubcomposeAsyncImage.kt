// Stand-in for Coil's coil.compose.SubcomposeAsyncImage (Coil is not served here). It loads the image for
// real: the URL is fetched with OkHttp off the main thread, the bytes are decoded with Skia (desktop
// Compose's image decoder), and the loading / error slots are shown while loading or when it fails.
@file:JvmName("SubcomposeAsyncImageStub")

package coil.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val client by lazy { OkHttpClient() }

private sealed class LoadState {
    object Loading : LoadState()
    object Error : LoadState()
    class Success(val bitmap: ImageBitmap) : LoadState()
}

@Composable
fun SubcomposeAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    loading: (@Composable () -> Unit)? = null,
    error: (@Composable () -> Unit)? = null,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val state by produceState<LoadState>(LoadState.Loading, model) {
        value = withContext(Dispatchers.IO) {
            try {
                val bytes = readBytes(model)
                LoadState.Success(org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap())
            } catch (e: Exception) {
                LoadState.Error
            }
        }
    }
    when (val current = state) {
        is LoadState.Success -> Image(
            bitmap = current.bitmap,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
        LoadState.Loading -> Box(modifier) { loading?.invoke() }
        LoadState.Error -> Box(modifier) { error?.invoke() }
    }
}

/**
 * Every model is read as a URL string, unlike Coil, which also loads files, URIs and resources,
 * and caches results.
 */
private fun readBytes(model: Any?): ByteArray =
    client.newCall(Request.Builder().url(model.toString()).build()).execute().use { response ->
        if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code} for $model")
        response.body!!.bytes()
    }
