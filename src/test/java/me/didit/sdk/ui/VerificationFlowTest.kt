/*
 * End-to-end tests of the verification UI under Robolectric. launch() serves flow.json, optionally
 * rewritten by a JSON edit, then initialises and starts the SDK and waits for Ready. It then
 * builds VerificationActivity from the intent that launchVerificationUI started, and a
 * ScreenDriver reads and taps the composed screen. Every result handed to the start callback lands
 * in results, which the tests check for Completed or Cancelled. tearDown destroys the activity
 * only if one was built, stops the server and resets ThemeManager, whose theme state is global and
 * outlives a test.
 */
package me.didit.sdk.ui

import android.app.Activity
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.VerificationResult
import me.didit.sdk.VerificationStatus
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.example.ScreenDriver
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.seedGeolocation
import me.didit.sdk.startApiServer
import me.didit.sdk.ui.flow.VerificationCoordinator
import me.didit.sdk.ui.theme.ThemeManager
import me.didit.sdk.waitUntil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.jetbrains.skia.EncodedImageFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import verificationapi.VerificationApiServer

@RunWith(RobolectricTestRunner::class)
class VerificationFlowTest {

    private lateinit var server: VerificationApiServer
    private lateinit var controller: ActivityController<VerificationActivity>
    private lateinit var activity: VerificationActivity
    private lateinit var screen: ScreenDriver
    /**
     * Tests read this with single(), so a second result delivered for one verification fails them.
     */
    private val results = mutableListOf<VerificationResult>()

    /** Starts the SDK on flow.json (after [edit]) and opens VerificationActivity as launchVerificationUI does. */
    private fun launch(configuration: Configuration = Configuration(), edit: (JsonObject) -> Unit = {}) {
        // The edit runs on the parsed fixture root before it is serialised again; the default edit
        // leaves flow.json unchanged.
        server = startApiServer("flow.json") { json ->
            JsonParser.parseString(json).asJsonObject.also(edit).toString()
        }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        seedGeolocation(host, "token-flow")
        DiditSdk.initialize(host)
        DiditSdk.startVerification("token-flow", configuration) { results += it }
        // The UI is launched only once the SDK reports Ready, after the session has been fetched
        // from the server.
        waitUntil { DiditSdk.state.value == DiditSdkState.Ready }
        DiditSdk.launchVerificationUI(host)
        // nextStartedActivity pops the intent the host recorded, and the activity is built from it
        // by hand because Robolectric does not start it.
        val intent = shadowOf(host).nextStartedActivity
        controller = Robolectric.buildActivity(VerificationActivity::class.java, intent).setup()
        activity = controller.get()
        screen = ScreenDriver(activity)
        screen.settle(800)
    }

    /**
     * Returns an edit that sets the session status and empties its steps, so the served session
     * has no step left to run.
     */
    private fun finished(status: String) = { session: JsonObject ->
        session.addProperty("status", status)
        session.add("steps", JsonArray())
    }

    @After
    fun tearDown() {
        // launch may fail before the controller is set; the guard keeps tearDown from throwing
        // over the real failure.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.shutdown()
        ThemeManager.reset()
    }

    @Test
    fun theStartScreenListsTheFeaturesAndContinueOpensTheCurrentStep() {
        launch()
        assertTrue(screen.shows("Phone verification"))
        assertTrue(screen.shows("Email verification"))

        screen.tap("Continue")

        // waitFor polls, because the phone step's screen need not be there right after the tap.
        screen.waitFor { screen.shows("Verify your phone number") }
    }

    @Test
    fun aSecondDocumentGoesThroughTheTransitionScreen() {
        launch { session ->
            session.addProperty("features", "OCR + OCR")
            // The second step is a deep copy, so the steps array holds two distinct objects rather
            // than the same JsonObject twice.
            val document = JsonObject().apply { addProperty("step", "OCR"); add("data", JsonObject()) }
            session.add("steps", JsonArray().apply { add(document); add(document.deepCopy()) })
        }
        screen.tap("Continue")
        // Only a second document goes through the transition screen; the first one opens without
        // it.
        assertFalse(screen.shows("Second ID verification"))

        // The document step hands over the API's answer to its upload: the next step is a second document
        val coordinator = ViewModelProvider.create(activity)[VerificationCoordinator::class]
        coordinator.handleStepResponse(NextStepResponse(valid = true, nextStep = "OCR", status = "In Progress"))
        screen.settle()

        assertTrue(screen.shows("Second ID verification"))
        screen.tap("Continue")
        assertFalse(screen.shows("Second ID verification"))
    }

    @Test
    fun aFinishedSessionShowsTheDoneScreenAndHandsBackItsStatus() {
        launch(edit = finished("Approved"))
        assertTrue(screen.shows("Verification approved"))
        // A finished session waits on the done screen; nothing is handed back until the user
        // continues.
        assertTrue(results.isEmpty())

        screen.tap("Continue")

        val completed = results.single() as VerificationResult.Completed
        assertEquals(VerificationStatus.APPROVED, completed.session.status)
        // The session id is the one in flow.json, passed through unchanged into the result.
        assertEquals("b3f1c2d4-0000-4000-8000-000000000040", completed.session.sessionId)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeOnCompleteHandsBackTheResultAtOnce() {
        // With closeOnComplete the Declined result is handed back during launch, with no tap on
        // the done screen.
        launch(Configuration(closeOnComplete = true), finished("Declined"))

        val completed = results.single() as VerificationResult.Completed
        assertEquals(VerificationStatus.DECLINED, completed.session.status)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeAndBackAskBeforeCancelling() {
        launch()
        screen.back()
        // Back shows the confirmation rather than leaving; Stay dismisses it and the flow goes on.
        assertTrue(screen.shows("Leave the verification?"))
        screen.tap("Stay")
        assertFalse(screen.shows("Leave the verification?"))

        screen.tap("Close")
        screen.tap("Exit")

        val cancelled = results.single() as VerificationResult.Cancelled
        // Cancelling still carries the session that was loaded, so its id can be reported.
        assertEquals("b3f1c2d4-0000-4000-8000-000000000040", cancelled.session?.sessionId)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutTheCloseButtonOnlyBackLeaves() {
        launch(Configuration(showCloseButton = false, showExitConfirmation = false))
        assertFalse(screen.shows("Close"))

        // With both the close button and the confirmation turned off, one back press cancels at
        // once.
        screen.back()

        assertTrue(results.single() is VerificationResult.Cancelled)
    }

    @Test
    fun anExpiredSessionShowsTheErrorScreen() {
        launch(edit = finished("Expired"))

        // An Expired status shows the error screen instead of the start screen, and its Cancel
        // hands back a Cancelled result.
        assertTrue(screen.shows("Session Expired"))
        screen.tap("Cancel")
        assertTrue(results.single() is VerificationResult.Cancelled)
    }

    @Test
    fun aResubmittedSessionExplainsWhyBeforeTheStartScreen() {
        launch { session ->
            session.addProperty("status", "Resubmitted")
            // resubmit_reasons maps a key to its feature and reason; the reason text is what the
            // explanation screen shows.
            session.add("resubmit_reasons", JsonParser.parseString(
                """{"email": {"feature": "Email verification", "reason": "The code was never confirmed"}}""",
            ))
        }
        assertTrue(screen.shows("Some information needs to be resubmitted"))
        assertTrue(screen.shows("The code was never confirmed"))

        screen.tap("Continue")

        assertTrue(screen.shows("Verify your identity with Acme Bank"))
    }

    @Test
    fun theOverlayShowsWhileTheBackendProcessesAStep() {
        launch()
        assertFalse(screen.shows("Verifying your face"))

        // The phone step is accepted elsewhere: the backend processes it for 3 s before the email step
        server.advance()

        // Waiting for both the overlay to appear and then to go checks that it is removed once
        // processing ends.
        screen.waitFor { screen.shows("Verifying your face") }
        screen.waitFor { !screen.shows("Verifying your face") }
    }

    @Test
    fun theWhiteLabelAndTheLanguageShow() {
        // A 16 by 8 PNG is rendered with Skia and served from its own MockWebServer; its URL
        // becomes the session's rectangular logo.
        val logo = org.jetbrains.skia.Surface.makeRasterN32Premul(16, 8).makeImageSnapshot()
            .encodeToData(EncodedImageFormat.PNG)!!.bytes
        val logoServer = MockWebServer().apply { enqueue(MockResponse().setBody(Buffer().write(logo))); start() }
        launch(Configuration(languageLocale = SupportedLanguage.SPANISH)) { session ->
            session.getAsJsonObject("white_label_customization").addProperty("logo_rectangular", logoServer.url("/logo.png").toString())
        }

        assertTrue(screen.shows("Verifica tu identidad con Acme Bank"))
        assertTrue(screen.shows("Continuar"))
        // The button colour is read from ThemeManager directly, since the applied colour is global
        // state and shows in no screen text.
        assertEquals(Color(0xFF0E7C5A), ThemeManager.button1)
        // The logo is downloaded asynchronously, so the test polls until the image is on the
        // screen.
        screen.waitFor { screen.shows("Logo") }
        logoServer.shutdown()
    }
}
