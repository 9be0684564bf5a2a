/*
 * Drives the Flutter plugin without a Flutter engine. A hand-made BinaryMessenger records each
 * method-call handler the plugin registers, keyed by channel name. The tests then call the
 * "didit_sdk" handler directly, passing a MethodCall and a Result that appends every answer to one
 * list. setUp starts the canned API server and seeds geolocation for the token. It then attaches
 * the plugin to the engine binding and afterwards to a Robolectric activity, and tearDown stops
 * the server.
 */
package me.didit.sdk.sdk_flutter

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import me.didit.sdk.DiditSdk
import me.didit.sdk.seedGeolocation
import me.didit.sdk.startApiServer
import me.didit.sdk.ui.VerificationActivity
import me.didit.sdk.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import verificationapi.VerificationApiServer

/** Plays the Flutter engine's part: attaches the plugin and sends it method calls. */
@RunWith(RobolectricTestRunner::class)
class SdkFlutterPluginTest {

    private lateinit var server: VerificationApiServer
    private lateinit var host: Activity
    /**
     * A channel whose handler was set to null keeps its key with a null value, which call() then
     * fails on with !!; a channel never set fails in getValue.
     */
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
    /**
     * Answers are appended in the order they arrive, so a test can compare the whole list and
     * notice any extra reply.
     */
    private val answers = mutableListOf<Any?>()

    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { answers += result }
        // Errors are stored as "error:" plus the code, so successes and failures can sit in one
        // list and be compared by equality.
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += "error:$errorCode" }
        override fun notImplemented() { answers += "notImplemented" }
    }

    @Before
    fun setUp() {
        server = startApiServer("document-face.json")
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        seedGeolocation(host, "token-document-face")
        val messenger = object : BinaryMessenger {
            override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
                handlers[channel] = handler
            }
        }
        val plugin = SdkFlutterPlugin()
        // Engine attach comes before activity attach, the order a Flutter engine uses, so the
        // plugin has its channel before it gets an activity to launch from.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(host.applicationContext, messenger))
        plugin.onAttachedToActivity(object : ActivityPluginBinding { override val activity = host })
    }

    @After
    fun tearDown() = server.shutdown()

    private fun call(method: String, arguments: Map<String, Any?>) =
        handlers.getValue("didit_sdk")!!.onMethodCall(MethodCall(method, arguments), result)

    @Test
    fun startByTokenOpensTheVerificationAndAnswersItsOutcome() {
        call("startVerification", mapOf("token" to "token-document-face", "closeOnComplete" to true))

        // The verification activity is started asynchronously, so the test polls until Robolectric
        // records the start before checking which class it was.
        waitUntil { shadowOf(host).peekNextStartedActivity() != null }
        assertEquals(VerificationActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
        // The plugin answers only once the verification ends; cancelling from the SDK side
        // produces the single "cancelled" map with the fixture's session id and PENDING status.
        DiditSdk.cancelVerification()
        assertEquals(
            listOf(mapOf("type" to "cancelled", "sessionId" to "b3f1c2d4-0000-4000-8000-000000000001", "status" to "PENDING")),
            answers,
        )
    }

    @Test
    fun startByWorkflowAnswersARetryBlockedSession() {
        // The first server is shut down before a second is started on the same fixture, rewritten
        // so the session's "Not Started" status reads "Declined".
        server.shutdown()
        server = startApiServer("document-face.json") { it.replace("\"Not Started\"", "\"Declined\"") }

        call("startVerificationWithWorkflow", mapOf("workflowId" to "wf-blocked", "vendorData" to "user-42"))

        waitUntil { answers.isNotEmpty() }
        assertEquals(
            mapOf(
                "type" to "failed", "error" to "retryBlocked", "message" to "Maximum verification attempts reached",
                "sessionId" to "b3f1c2d4-0000-4000-8000-000000000001", "status" to "DECLINED",
            ),
            answers.single(),
        )
    }

    @Test
    fun aCallWithoutTokenIsRefused() {
        // Without a token the call is refused synchronously with INVALID_ARGUMENTS, so no waiting
        // is needed before the assertion.
        call("startVerification", emptyMap())

        assertEquals(listOf("error:INVALID_ARGUMENTS"), answers)
    }
}
