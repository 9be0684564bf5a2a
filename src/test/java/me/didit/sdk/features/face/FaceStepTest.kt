/*
 * Exercises the face step under Robolectric with native graphics. showFaceStep serves face.json
 * with the chosen liveness method and readies the SDK. It then starts a FaceCoordinator on the
 * session data and sets FaceStepView as the activity content. Tests drive the screen through
 * ScreenDriver and answer camera requests by dispatching a permission result by reflection. They
 * press the unlabeled shutter found in the semantics tree, and speak for the liveness page through
 * the JavaScript interface of the WebView that RecordingWebView captured. The coordinator's
 * callbacks feed completed, responses and resets, which the assertions read.
 */
package me.didit.sdk.features.face

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.activity.compose.setContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.example.ScreenDriver
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.features.face.ui.FaceStepView
import me.didit.sdk.features.face.webview.ACTIVE_LIVENESS_BRIDGE
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.seedGeolocation
import me.didit.sdk.startApiServer
import me.didit.sdk.waitUntil
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import verificationapi.VerificationApiServer

/**
 * The shadow list makes every WebView in this class use RecordingWebView, so any page the step
 * loads can be found afterwards.
 */
@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FaceStepTest.RecordingWebView::class])
class FaceStepTest {

    /** Robolectric's WebView, remembering the last one that loaded a page. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        @Implementation
        override fun loadUrl(url: String) {
            // Calling through to ShadowWebView keeps lastLoadedUrl recorded before this shadow is
            // stored in last.
            super.loadUrl(url)
            last = this
        }

        companion object {
            /**
             * Lives in the companion, so it persists across tests. It is reset to null before each
             * step, so a non-null value means a page was loaded after that point.
             */
            var last: RecordingWebView? = null
        }
    }

    private lateinit var server: VerificationApiServer
    private lateinit var host: ComponentActivity
    private lateinit var screen: ScreenDriver
    private lateinit var coordinator: FaceCoordinator
    private val completed = mutableListOf<SessionCurrentStep>()
    private val responses = mutableListOf<NextStepResponse>()
    /**
     * Counts onActiveLivenessReset calls. The error test expects one after a page error and two
     * after a completion the API cannot confirm.
     */
    private var resets = 0

    /** The SDK started on the face session (at LIVENESS, with [method]) and the face step on screen. */
    private fun showFaceStep(method: String = "PASSIVE", cameraAllowed: Boolean = false, capture: Boolean = false) {
        // Replaces every quoted PASSIVE in face.json with method, which selects the liveness flow
        // under test. The default leaves it unchanged.
        server = startApiServer("face.json") { it.replace("\"PASSIVE\"", "\"$method\"") }
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        seedGeolocation(host, "token-face")
        // The face detection model is on the device: auto-capture runs (and finds no face)
        File(host.cacheDir, "DiditModels").mkdirs()
        File(host.cacheDir, "DiditModels/blaze_face_short_range.tflite").writeBytes(ByteArray(64) { it.toByte() })
        // With cameraAllowed the permission is already held, so no request is expected. Otherwise
        // answerCameraRequest must answer the request the screen makes.
        if (cameraAllowed) shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        DiditSdk.initialize(host)
        DiditSdk.startVerification("token-face") { }
        waitUntil { DiditSdk.state.value == DiditSdkState.Ready }
        // Cleared once the SDK is ready, so only WebViews loaded by the face step itself are
        // recorded.
        RecordingWebView.last = null
        coordinator = FaceCoordinator()
        coordinator.start(DiditSdk.sessionStepData)
        // The callbacks are attached before the view is shown, so everything the step reports on
        // screen reaches the lists.
        coordinator.onComplete = { completed += it }
        coordinator.onResponse = { responses += it }
        coordinator.onActiveLivenessReset = { resets++ }
        // capture leaves the intro through proceedFromIntro before the view is set, so the screen
        // opens on capture.
        if (capture) coordinator.proceedFromIntro()
        host.setContent { FaceStepView(coordinator, 1, 3) }
        screen = ScreenDriver(host)
        screen.settle()
    }

    @After
    fun tearDown() {
        System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
        // The SDK's HTTP clients keep their connections to the stand-in open: closed, the next test can have its port
        ApiClient.httpClient.connectionPool.evictAll()
        // The coordinator exists only if showFaceStep got that far. Its upload manager holds its
        // own OkHttpClient, reached by reflection, and that client's pool is emptied too.
        if (::coordinator.isInitialized) {
            ReflectionHelpers.getField<OkHttpClient>(coordinator.uploadManager, "okHttpClient").connectionPool.evictAll()
        }
        // Shutting down a server that a test already shut down is part of the last test's path.
        server.shutdown()
    }

    private fun text(id: Int) = host.getString(id)

    /**
     * Waits up to 20 s for the localized string with resource id to be shown.
     */
    private fun waitForText(id: Int) = screen.waitFor(20_000) { screen.shows(text(id)) }

    /**
     * The request last answered. It is compared by identity, so the next wait ends only on a new
     * request.
     */
    private var answeredRequest: Any? = null

    /** Answers the camera permission request the screen made, as Android delivers it. */
    private fun answerCameraRequest(granted: Boolean) {
        // Waits until the activity records a permission request that has not been answered yet.
        screen.waitFor { shadowOf(host).lastRequestedPermission.let { it != null && it !== answeredRequest } }
        val request = shadowOf(host).lastRequestedPermission
        answeredRequest = request
        // The screen must ask for the camera permission alone.
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        if (granted) shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Builds the result Intent with the permission names and one result code per name,
        // matching the single CAMERA entry.
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        // dispatchRequestPermissionsResult is not public, so it is called by reflection on
        // Activity. The request code and the answer reach the activity's permission result
        // handling.
        ReflectionHelpers.callInstanceMethod<Unit>(
            Activity::class.java, host, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
            ClassParameter.from(Intent::class.java, answer),
        )
        screen.settle()
    }

    /** The shutter: the big round button of the capture screen, without a label, if it is shown. */
    private fun shutter(): SemanticsNode? {
        // Collects every semantics node of every owner in the activity's Compose scene, depth
        // first.
        val nodes = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            nodes += node
            node.children.forEach(::walk)
        }
        host.composeScene?.semanticsOwners?.forEach { walk(it.rootSemanticsNode) }
        // Picks the first clickable node that has neither content description nor text and is
        // wider than 60 dp. While no such node is shown it returns null.
        return nodes.firstOrNull {
            SemanticsActions.OnClick in it.config &&
                SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Text !in it.config &&
                with(it.layoutInfo.density) { it.size.width.toDp() } > 60.dp
        }
    }

    /** Waits for the shutter (and for the video to record a while), then presses it. */
    private fun takeSelfie() {
        screen.waitFor(20_000) { shutter() != null }
        // The camera rolls a while (its frames come in real time) for the video sent along
        val end = System.currentTimeMillis() + 2_000
        // Settles in 16 ms steps until 2 s of wall time have passed, so frames keep arriving while
        // the video records.
        while (System.currentTimeMillis() < end) screen.settle(16)
        // Invokes the node's OnClick action straight from its semantics config.
        shutter()!!.config[SemanticsActions.OnClick].action!!.invoke()
        screen.settle()
    }

    /** A selfie the camera sees: a face on a plain background, as a JPEG file. */
    private fun selfieFile(): File {
        // Paints a 480 by 640 RGB image: a filled background, a large oval, and two small ovals
        // inside it.
        val image = BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = java.awt.Color(96, 110, 124)
        g.fillRect(0, 0, 480, 640)
        g.color = java.awt.Color(224, 172, 140)
        g.fillOval(120, 150, 240, 320)
        g.color = java.awt.Color(40, 30, 30)
        g.fillOval(180, 270, 32, 20)
        g.fillOval(268, 270, 32, 20)
        g.dispose()
        // The image is written to a new temporary file with a .jpg suffix, and that file is
        // returned.
        return File.createTempFile("selfie", ".jpg").also { ImageIO.write(image, "jpg", it) }
    }

    /** The verification page tells the SDK something, as WebView delivers it: on its JavaBridge thread. */
    private fun pageSays(message: String) {
        // last must be set, meaning a page was loaded. The object registered under
        // ACTIVE_LIVENESS_BRIDGE is looked up on that WebView.
        val bridge = RecordingWebView.last!!.getJavascriptInterface(ACTIVE_LIVENESS_BRIDGE)
        val postMessage = bridge.javaClass.getMethod("postMessage", String::class.java)
        // WebView exposes only methods annotated with JavascriptInterface to a page, so the
        // annotation is checked before the call.
        assertTrue(postMessage.isAnnotationPresent(JavascriptInterface::class.java))
        postMessage.isAccessible = true
        // Invokes postMessage on a thread named JavaBridge and joins that thread. The call is
        // therefore made off the main thread and has returned before the screen settles.
        Thread({ postMessage.invoke(bridge, message) }, "JavaBridge").apply { start() }.join()
        screen.settle()
    }

    @Test
    fun continueAsksForTheCameraAndOpensPassiveCapture() {
        showFaceStep()
        waitForText(R.string.face_intro_title)
        screen.tap(text(R.string.face_intro_continue))

        // Continue switches the coordinator to CAPTURE, and the permission request follows.
        screen.waitFor { coordinator.currentScreen.value == FaceScreen.CAPTURE }
        answerCameraRequest(granted = true)
        // The camera streams into the oval; auto-capture looks for a face, the shutter comes after 5 s
        waitForText(R.string.face_instruction_place_head)
        assertEquals(null, shutter())
        // Settles 5 s, after which the shutter must be shown. Nothing has been reported yet.
        screen.settle(5_000)
        assertTrue(shutter() != null)
        assertTrue(responses.isEmpty() && completed.isEmpty())
    }

    @Test
    fun aBlankSelfieIsRefusedWithItsFeedbackAndARetriedOneAdvances() {
        // No image: the camera sees a blank grey frame, which has no face
        showFaceStep(cameraAllowed = true, capture = true)
        takeSelfie()
        waitForText(R.string.resubmit_reason_no_face_detected)
        // A refused selfie leaves the server at LIVENESS.
        assertEquals("LIVENESS", server.currentStep)

        // Points the camera image property at the generated selfie, so the retried capture sees
        // it.
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, selfieFile().absolutePath)
        screen.tap(text(R.string.face_upload_retry))
        takeSelfie()
        waitForText(R.string.face_upload_success)
        screen.waitFor { responses.isNotEmpty() }
        // After the accepted selfie the step hands on the server's next step. It is EMAIL there
        // too.
        assertEquals(SessionCurrentStep.EMAIL, responses.single().nextStepEnum)
        assertEquals("EMAIL", server.currentStep)
    }

    @Test
    fun activeLivenessLoadsTheSessionPageAndItsCompletionRereadsTheStep() {
        showFaceStep("ACTIVE_3D")
        waitForText(R.string.face_intro_title)

        // Camera refused: the intro says so and offers to try again
        screen.tap(text(R.string.face_intro_continue))
        answerCameraRequest(granted = false)
        waitForText(R.string.face_camera_permission_denied)
        waitForText(R.string.common_try_again)
        // With the camera refused, no page has been loaded.
        assertEquals(null, RecordingWebView.last)

        screen.tap(text(R.string.common_try_again))
        answerCameraRequest(granted = true)
        screen.waitFor { RecordingWebView.last != null }
        val page = RecordingWebView.last!!
        // The page URL is built from the server's port, the SDK's language code and the session
        // token, plus client=didit-sdk.
        assertEquals("http://localhost:${server.port}/${DiditSdk.languageCode}/session/token-face?client=didit-sdk", page.lastLoadedUrl)
        // onPageFinished is called by hand on the captured WebView's client. The coordinator's
        // isWebViewReady then turns true.
        page.webViewClient.onPageFinished(null, page.lastLoadedUrl)
        screen.waitFor { coordinator.isWebViewReady.value }

        // The page runs the liveness check against the API, then reports completion
        val check = Request.Builder().url("http://localhost:${server.port}/v1/face/active-liveness/")
            .header("Session-Token", "token-face").post(ByteArray(0).toRequestBody()).build()
        // The check is posted with an empty body and the session token, so the server holds a
        // liveness result before completion is reported.
        assertTrue(OkHttpClient().newCall(check).execute().use { it.isSuccessful })
        pageSays("""{"type": "completed"}""")
        screen.waitFor { completed.isNotEmpty() }
        // After completion the coordinator reads the session again. completed gets EMAIL, the
        // SDK's step data moves to EMAIL, and no reset happens.
        assertEquals(listOf(SessionCurrentStep.EMAIL), completed)
        assertEquals(SessionCurrentStep.EMAIL, DiditSdk.sessionStepData?.currentStep)
        assertTrue(!coordinator.isActiveLivenessInProgress.value && resets == 0)
    }

    @Test
    fun anErrorOrCancelOfTheLivenessPageComesBackToTheIntro() {
        // With FLASHING and the camera already granted, the page loads right after Continue, with
        // no permission request.
        showFaceStep("FLASHING", cameraAllowed = true)
        waitForText(R.string.face_intro_title)

        screen.tap(text(R.string.face_intro_continue))
        screen.waitFor { RecordingWebView.last != null }
        pageSays("""{"type": "error", "code": "liveness_failed", "message": "Liveness check failed"}""")
        // The page's error message is shown as given, and exactly one reset is counted.
        screen.waitFor { screen.shows("Liveness check failed") }
        assertTrue(!coordinator.isActiveLivenessInProgress.value && resets == 1)

        // Back leaves the page: cancelled, back at the intro
        RecordingWebView.last = null
        screen.tap(text(R.string.face_intro_continue))
        screen.waitFor { RecordingWebView.last != null }
        // Back while the page is shown cancels the check, and the screen returns to the intro.
        screen.back()
        waitForText(R.string.face_verification_cancelled)
        assertEquals(FaceScreen.INTRO, coordinator.currentScreen.value)
        assertTrue(!coordinator.isActiveLivenessInProgress.value)

        // A completion the API cannot confirm also comes back to the intro
        screen.settle(3_000)
        screen.tap(text(R.string.face_intro_continue))
        screen.waitFor { coordinator.isActiveLivenessInProgress.value }
        // With the server shut down the completion cannot be confirmed. The coordinator resets a
        // second time, nothing is completed, and the screen is the intro.
        server.shutdown()
        pageSays("""{"type": "completed"}""")
        screen.waitFor { resets == 2 }
        assertTrue(completed.isEmpty() && coordinator.currentScreen.value == FaceScreen.INTRO)
    }
}
