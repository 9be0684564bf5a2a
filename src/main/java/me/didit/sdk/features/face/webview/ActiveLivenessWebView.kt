/*
 * Hosts the active liveness page in one WebView and turns its signals into callbacks. The WebView
 * is built once through remember. JavaScript, DOM storage and autoplay are turned on, page
 * permission requests are granted, and the bridge is registered before the URL is loaded. A
 * finished page load calls onReady and a failed main-frame load calls onError. Bridge messages are
 * parsed on the main thread and mapped to onComplete, onCancel or onError. Leaving composition
 * stops loading, detaches the bridge and destroys the view.
 */
package me.didit.sdk.features.face.webview

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.gson.JsonParser
import me.didit.sdk.core.utils.SdkLogger

/** Name under which the verification page finds the SDK's bridge (`window.DiditAndroid.postMessage`). */
internal const val ACTIVE_LIVENESS_BRIDGE = "DiditAndroid"

/**
 * Hosts the verification web page that runs active liveness (3D / flashing) for the session.
 *
 * The page talks back through [ACTIVE_LIVENESS_BRIDGE]: `postMessage` with a JSON object whose `type`
 * is `completed`, `cancelled` or `error` (with `code` and `message`). Bridge calls arrive on the
 * WebView's JavaBridge thread and are handed to the main thread ([WebViewTask]).
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ActiveLivenessWebView(
    url: String,
    onReady: () -> Unit,
    onComplete: () -> Unit,
    onError: (String, String?) -> Unit,
    onCancel: () -> Unit = {},
) {
    val context = LocalContext.current
    // The clients and bridge are created once and live as long as the WebView.
    // rememberUpdatedState lets them call the caller's latest callbacks instead of the ones from
    // the first composition.
    val currentOnReady = rememberUpdatedState(onReady)
    val currentOnComplete = rememberUpdatedState(onComplete)
    val currentOnError = rememberUpdatedState(onError)
    val currentOnCancel = rememberUpdatedState(onCancel)
    // Bridge calls arrive on the WebView's JavaBridge thread. This main-looper Handler moves that
    // work onto the UI thread.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // remember has no keys, so a later change of url doesn't reload the page; loadUrl runs only
    // when the view is first built.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets the page start camera or media playback without a user tap.
            settings.mediaPlaybackRequiresUserGesture = false

            // The page records the user with the camera the SDK already holds permission for.
            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    // Grants exactly the resources listed in the request, whatever they are.
                    request.grant(request.resources)
                }
            }

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Runs for each page load that finishes, so onReady can be called more than
                    // once if the page navigates.
                    currentOnReady.value()
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // Only main-frame failures are reported. Failed sub-resources such as images
                    // or scripts are ignored. The code is always "network_error", and the message
                    // is the platform description or null.
                    if (request?.isForMainFrame == true) {
                        currentOnError.value("network_error", error?.description?.toString())
                    }
                }
            }

            addJavascriptInterface(object {
                // Without this annotation the method is not visible to page JavaScript on current
                // Android versions.
                @JavascriptInterface
                fun postMessage(message: String) {
                    // Posting to the main handler makes the Compose callbacks run on the UI
                    // thread, not the bridge thread.
                    mainHandler.post(WebViewTask({ handlePageMessage(message) }, 1))
                }

                private fun handlePageMessage(message: String) {
                    SdkLogger.d("[ActiveLivenessWebView] Page message: $message")
                    // If the message is not valid JSON, or is JSON but not an object, so that
                    // asJsonObject throws, it is dropped with a warning.
                    val json = try {
                        JsonParser.parseString(message).asJsonObject
                    } catch (e: Exception) {
                        SdkLogger.w("[ActiveLivenessWebView] Unreadable page message")
                        return
                    }
                    // A missing type or a JSON null type gives null. Null, like any unknown type,
                    // matches no branch, so the message is ignored.
                    val type = json.get("type")?.takeIf { !it.isJsonNull }?.asString
                    // Example: {"type":"error","code":"timeout"} calls onError("timeout", null).
                    // An error without a code reports "unknown".
                    when (type) {
                        "completed" -> currentOnComplete.value()
                        "cancelled" -> currentOnCancel.value()
                        "error" -> currentOnError.value(
                            json.get("code")?.takeIf { !it.isJsonNull }?.asString ?: "unknown",
                            json.get("message")?.takeIf { !it.isJsonNull }?.asString
                        )
                    }
                }
            }, ACTIVE_LIVENESS_BRIDGE)

            // Loading comes last so the clients and the bridge are in place before the page loads;
            // an added JavaScript interface only appears on pages loaded after it is added.
            loadUrl(url)
        }
    }

    // Back leaves the page: the liveness check is cancelled.
    BackHandler { mainHandler.post(WebViewTask({ currentOnCancel.value() }, 0)) }

    // The factory returns the remembered instance rather than creating one, so the same WebView
    // and its page survive recomposition.
    AndroidView(
        factory = { webView },
        modifier = Modifier.fillMaxSize()
    )

    // The key is the remembered WebView, which never changes, so cleanup runs only when this
    // composable leaves composition.
    DisposableEffect(webView) {
        onDispose {
            webView.stopLoading()
            webView.removeJavascriptInterface(ACTIVE_LIVENESS_BRIDGE)
            // After destroy the instance must not be used again. The teardown order is: stop
            // loading, detach the bridge, then destroy.
            webView.destroy()
        }
    }
}
