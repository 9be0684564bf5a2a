package me.didit.sdk.example

import android.app.Activity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.VerificationResult
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import me.didit.sdk.sdk_flutter.SdkFlutterPlugin

/**
 * The example host app's screen. It does the host's part only: initializes the Didit SDK, starts a
 * verification (by session token, or by workflow which creates the session), opens the SDK's verification
 * screen once the session is loaded, and keeps the result the SDK hands back.
 */
class ExampleHostActivity : Activity() {

    /**
     * Its coroutines run on the main thread and are cancelled in onDestroy.
     */
    private val scope = MainScope()

    var result: VerificationResult? = null
        private set

    fun verify(token: String?, workflowId: String?, configuration: Configuration) {
        // The SDK is initialized before any start.
        DiditSdk.initialize(this)
        val onResult: (VerificationResult) -> Unit = { result = it }
        if (workflowId != null) {
            DiditSdk.startVerification(workflowId, vendorData = null, configuration = configuration, onResult = onResult)
        } else {
            DiditSdk.startVerification(checkNotNull(token), configuration, onResult)
        }
        scope.launch {
            // first checks result only when the state emits. Ready, Error or a result ends the
            // wait.
            val state = DiditSdk.state.first { it == DiditSdkState.Ready || it is DiditSdkState.Error || result != null }
            // Only Ready opens the screen. Otherwise nothing starts, and waitForStart sees the
            // result or the error.
            if (state == DiditSdkState.Ready) DiditSdk.launchVerificationUI(this@ExampleHostActivity)
        }
    }

    /** What the SDK's Flutter plugin answered over its method channel (set when the host plays a Flutter app). */
    var flutterAnswer: MutableList<Any?>? = null
        private set

    /** Plays the Flutter engine: attaches the SDK's plugin to this activity and sends it the app's method call. */
    fun verifyThroughFlutter(token: String?, workflowId: String?, settings: Map<String, Any>) {
        // The list exists before the call, so an answer sent during onMethodCall is kept.
        val answers = mutableListOf<Any?>().also { flutterAnswer = it }
        var handler: MethodChannel.MethodCallHandler? = null
        val messenger = object : BinaryMessenger {
            override fun setMethodCallHandler(channel: String, handler2: MethodChannel.MethodCallHandler?) {
                // Only the handler for the "didit_sdk" channel is kept; the check below fails if
                // the plugin registered none.
                if (channel == "didit_sdk") handler = handler2
            }
        }
        val plugin = SdkFlutterPlugin()
        // Attaching to the engine registers the handler, and attaching to the activity gives the
        // plugin this activity. Both happen before the call.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(applicationContext, messenger))
        plugin.onAttachedToActivity(object : ActivityPluginBinding { override val activity = this@ExampleHostActivity })
        val call = if (workflowId != null) {
            // The settings are added after the fixed entries, so a setting with the same key
            // replaces them.
            MethodCall("startVerificationWithWorkflow", mapOf("workflowId" to workflowId, "vendorData" to "example-user") + settings)
        } else {
            MethodCall("startVerification", mapOf("token" to token) + settings)
        }
        checkNotNull(handler).onMethodCall(call, object : MethodChannel.Result {
            override fun success(result: Any?) { answers += result }
            // Errors are recorded as text alongside successful answers.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += "error $errorCode: $errorMessage" }
            override fun notImplemented() { answers += "not implemented" }
        })
    }

    override fun onDestroy() {
        // Cancelling first stops a pending launch from opening the screen on a destroyed activity.
        scope.cancel()
        super.onDestroy()
    }
}
