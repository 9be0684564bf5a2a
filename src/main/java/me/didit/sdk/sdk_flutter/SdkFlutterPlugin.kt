/*
 * Bridges Flutter to the native SDK over one method channel. Each call is checked for its token or
 * workflow id and for an attached activity, then handed to DiditSdk.startVerification. A coroutine
 * then watches DiditSdk.state, opening the UI once the state is Ready and answering an error on
 * Error. answer sends the final outcome to Flutter as a map. The watch job is shared state: a new
 * call cancels the previous watch, and answer cancels it too.
 */
package me.didit.sdk.sdk_flutter

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.didit.sdk.CameraLens
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.VerificationError
import me.didit.sdk.VerificationResult
import me.didit.sdk.core.localization.SupportedLanguage

/**
 * The SDK's Flutter plugin: a Flutter app starts a verification over the "didit_sdk" method channel, by
 * session token ("startVerification") or by workflow ("startVerificationWithWorkflow"), and gets the
 * VerificationResult back as the call's answer.
 */
class SdkFlutterPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null
    private var activity: Activity? = null
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, and
     * Dispatchers.Main runs the state handling on the UI thread where the UI is launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds at most one state watch at a time; each new verification replaces the one before it.
     */
    private var stateWatch: Job? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The SDK is initialized with the application context before the channel can take calls.
        DiditSdk.initialize(binding.applicationContext)
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * Between this callback and the reattach, activity is null, so a start call made in that
     * window is answered with NO_ACTIVITY.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startVerification" -> handleStartVerification(call, result)
            "startVerificationWithWorkflow" -> handleStartVerificationWithWorkflow(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * The token is checked before the activity, so a call that fails both checks is answered with
     * INVALID_ARGUMENTS.
     */
    private fun handleStartVerification(call: MethodCall, result: MethodChannel.Result) {
        val token = call.argument<String>("token")
        if (token.isNullOrBlank()) {
            result.error("INVALID_ARGUMENTS", "token is required", null)
            return
        }
        if (activity == null) {
            result.error("NO_ACTIVITY", "The plugin is not attached to an activity", null)
            return
        }
        // The result handler is registered with the SDK before the state watch starts.
        DiditSdk.startVerification(token, configuration(call), VerificationResultHandler(result, this, 0))
        launchWhenReady(result)
    }

    private fun handleStartVerificationWithWorkflow(call: MethodCall, result: MethodChannel.Result) {
        val workflowId = call.argument<String>("workflowId")
        if (workflowId.isNullOrBlank()) {
            result.error("INVALID_ARGUMENTS", "workflowId is required", null)
            return
        }
        if (activity == null) {
            result.error("NO_ACTIVITY", "The plugin is not attached to an activity", null)
            return
        }
        // vendorData is optional and passed on as null when it is absent.
        DiditSdk.startVerification(
            workflowId,
            call.argument<String>("vendorData"),
            configuration(call),
            VerificationResultHandler(result, this, 1),
        )
        launchWhenReady(result)
    }

    /** Opens the verification screen once the session is loaded; a session that fails to load answers an error. */
    private fun launchWhenReady(result: MethodChannel.Result) {
        // Cancelling the earlier watch means only the most recent call reacts to later state
        // changes.
        stateWatch?.cancel()
        stateWatch = scope.launch {
            DiditSdk.state.collect { state ->
                when (state) {
                    is DiditSdkState.Ready -> {
                        activity?.let { DiditSdk.launchVerificationUI(it) }
                        // Cancelling its own job ends the collect, so Ready launches the UI at
                        // most once for each watch.
                        stateWatch?.cancel()
                    }
                    is DiditSdkState.Error -> {
                        result.error("VERIFICATION_ERROR", state.message, null)
                        // After the error is answered, the SDK's error state is dismissed and the
                        // watch stops, so the same error is not handled again.
                        DiditSdk.dismissError()
                        stateWatch?.cancel()
                    }
                    else -> Unit
                }
            }
        }
    }

    /** Answers the Flutter call with the verification's outcome. */
    fun answer(result: MethodChannel.Result, outcome: VerificationResult) {
        // Stops the watch so that a later Error state cannot answer a result that has already been
        // answered.
        stateWatch?.cancel()
        // The status is sent as the enum's name. For Cancelled and Failed, the session fields are
        // null when there is no session.
        val answer = when (outcome) {
            is VerificationResult.Completed -> mapOf(
                "type" to "completed",
                "sessionId" to outcome.session.sessionId,
                "status" to outcome.session.status.name,
            )
            is VerificationResult.Cancelled -> mapOf(
                "type" to "cancelled",
                "sessionId" to outcome.session?.sessionId,
                "status" to outcome.session?.status?.name,
            )
            is VerificationResult.Failed -> mapOf(
                "type" to "failed",
                "error" to errorName(outcome.error),
                "message" to outcome.error.message,
                "sessionId" to outcome.session?.sessionId,
                "status" to outcome.session?.status?.name,
            )
        }
        result.success(answer)
    }

    /**
     * The when has no else branch, so a new VerificationError case will not compile until it is
     * given a name here.
     */
    private fun errorName(error: VerificationError): String = when (error) {
        VerificationError.NotInitialized -> "notInitialized"
        VerificationError.SessionExpired -> "sessionExpired"
        VerificationError.RetryBlocked -> "retryBlocked"
        VerificationError.CameraAccessDenied -> "cameraAccessDenied"
        VerificationError.NetworkError -> "networkError"
        is VerificationError.ApiError -> "apiError"
        is VerificationError.Unknown -> "unknown"
    }

    /**
     * Each argument that is absent falls back to Configuration.DEFAULT. languageLocale and
     * fontFamily have no fallback and are null when absent.
     */
    private fun configuration(call: MethodCall): Configuration {
        val defaults = Configuration.DEFAULT
        return Configuration(
            languageLocale = call.argument<String>("languageCode")?.let { SupportedLanguage.fromCode(it) },
            fontFamily = call.argument<String>("fontFamily"),
            loggingEnabled = call.argument<Boolean>("loggingEnabled") ?: defaults.loggingEnabled,
            showCloseButton = call.argument<Boolean>("showCloseButton") ?: defaults.showCloseButton,
            showExitConfirmation = call.argument<Boolean>("showExitConfirmation") ?: defaults.showExitConfirmation,
            closeOnComplete = call.argument<Boolean>("closeOnComplete") ?: defaults.closeOnComplete,
            defaultDocumentCamera = lens(call.argument("defaultDocumentCamera")) ?: defaults.defaultDocumentCamera,
            defaultLivenessCamera = lens(call.argument("defaultLivenessCamera")) ?: defaults.defaultLivenessCamera,
            showDocumentCameraSwitchButton = call.argument<Boolean>("showDocumentCameraSwitchButton")
                ?: defaults.showDocumentCameraSwitchButton,
            showLivenessCameraSwitchButton = call.argument<Boolean>("showLivenessCameraSwitchButton")
                ?: defaults.showLivenessCameraSwitchButton,
        )
    }

    /**
     * Matches enum names ignoring case; a null or unmatched name gives null, so the default camera
     * is used.
     */
    private fun lens(name: String?): CameraLens? = CameraLens.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }

    private companion object {
        const val CHANNEL = "didit_sdk"
    }
}
