/*
 * Drives the email verification step end to end under Robolectric. Each test starts the local
 * verification API server from email.json, optionally editing its JSON first, then initializes the
 * SDK on a bare activity and waits until its state is Ready. After that a test either renders
 * EmailStepView or drives EmailCoordinator directly. What the step reports back is collected into
 * completed and responses. Each test then asks the server for the code it delivered and for the
 * session's current step. startSession must run first in every test, because tearDown shuts down
 * the server it creates.
 */
package me.didit.sdk.features.email

import android.app.Activity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.seedGeolocation
import me.didit.sdk.startApiServer
import me.didit.sdk.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import verificationapi.VerificationApiServer
import verificationapi.deliveredCode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EmailStepTest {

    private lateinit var server: VerificationApiServer
    private lateinit var host: Activity
    private val completed = mutableListOf<SessionCurrentStep>()
    private val responses = mutableListOf<NextStepResponse>()

    /**
     * edit rewrites the session JSON before the server serves it, and the default leaves it as it
     * is. startVerification fetches the session, so the step is only shown once DiditSdk reports
     * Ready.
     */
    private fun startSession(edit: (String) -> String = { it }) {
        server = startApiServer("email.json", edit)
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        seedGeolocation(host, "token-email")
        DiditSdk.initialize(host)
        DiditSdk.startVerification("token-email") { }
        waitUntil { DiditSdk.state.value == DiditSdkState.Ready }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun ComposeUiTest.showEmailStep() {
        setContent {
            CompositionLocalProvider(LocalContext provides host) {
                // The fourth lambda collects completed steps and the fifth collects next-step
                // responses. The sixth is a no-op, and 1, 0 and null are passed as they stand.
                EmailStepView(1, 0, null, { completed += it }, { responses += it }, {})
            }
        }
        waitForIdle()
    }

    /**
     * Polls waitUntil and lets Compose settle on each round, until at least one node shows text.
     * onAllNodesWithText is used so that a missing node gives an empty list instead of a failed
     * assertion.
     */
    private fun ComposeUiTest.awaitText(text: String) = me.didit.sdk.waitUntil {
        waitForIdle()
        onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun ComposeUiTest.sendCodeTo(email: String) {
        // onNode fails unless exactly one node matches, so this relies on the address field being
        // the only editable node at this point.
        onNode(hasSetTextAction()).performTextReplacement(email)
        waitForIdle()
        onNodeWithText("Send code").performClick()
        // This prompt appears only once the server has accepted the address and sent a code, so it
        // marks a successful send.
        awaitText("Enter the 6-character code sent to your email.")
    }

    @Test
    fun anAddressIsCheckedBeforeACodeIsSent() = runComposeUiTest {
        startSession()
        showEmailStep()
        onNode(hasSetTextAction()).performTextInput("ana@acme")
        waitForIdle()
        // ana@acme has no dot in its domain, so the button stays disabled and nothing is sent.
        onNodeWithText("Send code").assertIsNotEnabled()

        // Well formed, but the session takes only corporate addresses
        onNode(hasSetTextAction()).performTextReplacement("ana@gmail.com")
        waitForIdle()
        onNodeWithText("Send code").assertIsEnabled().performClick()
        awaitText("This email address is not valid.")
        // No code exists for the refused address, which shows the refusal happened before any code
        // was sent.
        assertEquals(null, server.deliveredCode("ana@gmail.com"))
    }

    @Test
    fun sendingACodeOpensTheCodeInputOfTheServersSize() = runComposeUiTest {
        startSession()
        showEmailStep()
        sendCodeTo("ana@acme.com")

        // The delivered code is six characters long, matching the prompt. The resend countdown and
        // Verify both start disabled.
        assertEquals(6, server.deliveredCode("ana@acme.com")!!.length)
        onNodeWithText("Resend code in 01:00").assertIsNotEnabled()
        onNodeWithText("Verify").assertIsNotEnabled()
    }

    @Test
    fun aWrongCodeShowsTheErrorThenTheRightAlphanumericOneAdvances() = runComposeUiTest {
        // Adds email_alphanumeric_code next to the corporate-only flag in the session JSON, so the
        // server issues the alphanumeric kind of code.
        startSession { it.replace("\"only_corporate_emails_allowed\": true", "\"only_corporate_emails_allowed\": true, \"email_alphanumeric_code\": true") }
        showEmailStep()
        sendCodeTo("ana@acme.com")
        val code = server.deliveredCode("ana@acme.com")!!

        // Picks a six-character string that is certain to differ from the delivered one. It uses
        // 111111 if the code happens to be 000000, and 000000 otherwise.
        onNode(hasSetTextAction()).performTextInput(if (code == "000000") "111111" else "000000")
        awaitText("The code is not valid.")
        onNodeWithText("Try again").performClick()
        waitForIdle()
        // Typing the whole code submits it without a tap on Verify, so the test only waits for a
        // response.
        onNode(hasSetTextAction()).performTextInput(code)

        me.didit.sdk.waitUntil { waitForIdle(); responses.isNotEmpty() }
        // single() also checks that exactly one response arrived, so the wrong attempt produced
        // none.
        assertEquals(SessionCurrentStep.FINISHED, responses.single().nextStepEnum)
        assertEquals("FINISHED", server.currentStep)
    }

    @Test
    fun aSessionAddressIsLockedAndOneAlreadyVerifiedGoesStraightOn() {
        // Sets a session email, so the coordinator starts with that address prefilled and locked.
        startSession { it.replace("\"only_corporate_emails_allowed\": true", "\"only_corporate_emails_allowed\": true, \"email\": \"known@acme.com\"") }
        // No Compose content is set here: the coordinator is driven directly and its responses are
        // collected.
        val coordinator = EmailCoordinator()
        coordinator.onResponse = { responses += it }
        coordinator.start()
        assertEquals("known@acme.com", coordinator.email.value)
        assertTrue(coordinator.isEmailPreFilled.value)

        // For a session address that is already verified, sendCode yields a response at once, and
        // the code input never opens.
        coordinator.sendCode()
        waitUntil { responses.isNotEmpty() }
        // the answer is handed on with the session's status, as after a code check
        assertEquals(SessionCurrentStep.FINISHED to "Approved", responses.single().let { it.nextStepEnum to it.status })
        assertFalse(coordinator.showOTPInput.value)
    }
}
