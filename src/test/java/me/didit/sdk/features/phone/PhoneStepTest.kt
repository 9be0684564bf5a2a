/*
 * Tests the phone step against a local server loaded from the phone-and-email fixture, with the
 * device geolocated to Spain. startSession optionally rewrites the fixture text, initializes the
 * SDK and clears the stored resend timestamp before the session starts. The tests drive either
 * PhoneStepView through Compose or a PhoneCoordinator directly. Results are read back from the
 * collected completions and responses, the codes the server delivered and its current step.
 */
package me.didit.sdk.features.phone

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.PhoneChannel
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
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import verificationapi.VerificationApiServer
import verificationapi.deliveredCode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PhoneStepTest {

    private lateinit var server: VerificationApiServer
    private lateinit var host: Activity
    /**
     * completed receives the step the view or coordinator finishes with; responses receives the
     * full next-step answer after a code is verified.
     */
    private val completed = mutableListOf<SessionCurrentStep>()
    private val responses = mutableListOf<NextStepResponse>()

    /** The SDK started on the phone session, on a device located in Spain. */
    private fun startSession(edit: (String) -> String = { it }) {
        // The edit function changes the fixture JSON text before it is served; the default leaves
        // it unchanged.
        server = startApiServer("phone-email.json", edit)
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        seedGeolocation(host, "token-phone-email", "ES")
        DiditSdk.initialize(host)
        // Cleared after initialize, which supplies applicationContext, so no resend timestamp from
        // an earlier test starts a countdown.
        phonePrefs().edit().clear().commit()
        DiditSdk.startVerification("token-phone-email") { }
        waitUntil { DiditSdk.state.value == DiditSdkState.Ready }
    }

    /** The SDK keeps the context it was first initialized with, and with it the resend timestamp. */
    private fun phonePrefs() = DiditSdk.applicationContext!!.getSharedPreferences("didit_sdk_phone", Context.MODE_PRIVATE)

    @After
    fun tearDown() = server.shutdown()

    private fun ComposeUiTest.showPhoneStep() {
        setContent {
            CompositionLocalProvider(LocalContext provides host) {
                // Completion and response callbacks go to separate lists, because a verified code
                // reports through the response callback.
                PhoneStepView(2, 0, null, { completed += it }, { responses += it }, {})
            }
        }
    }

    private fun ComposeUiTest.awaitText(text: String) = me.didit.sdk.waitUntil {
        waitForIdle()
        onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun ComposeUiTest.sendCodeTo(nationalNumber: String) {
        // Replacement rather than input, so a number already in the field is overwritten, not
        // appended to.
        onNode(hasSetTextAction()).performTextReplacement(nationalNumber)
        waitForIdle()
        onNodeWithText("Send code via WhatsApp").performClick()
        // The expected text is fixed, so this helper only fits 612345678 under Spain.
        awaitText("Enter the 4-digit code sent to +34 612 34 56 78.")
    }

    @Test
    fun theNumberTakesACountryAndChannelTheSessionAllows() = runComposeUiTest {
        startSession()
        showPhoneStep()
        // Spain from geolocation: WhatsApp first, SMS as the other method
        awaitText("+34")
        onNodeWithText("Send code via WhatsApp").assertExists()
        onNodeWithText("Choose another method").performClick()
        awaitText("Select a method")
        onNodeWithText("SMS").performClick()
        awaitText("Send code via SMS")

        // The picker offers only the session's countries; the US has SMS and Telegram
        onNodeWithText("+34").performClick()
        awaitText("United States (+1)")
        // The picker must leave out countries the session does not list.
        assertTrue(onAllNodesWithText("France (+33)").fetchSemanticsNodes().isEmpty())
        onNodeWithText("United States (+1)").performClick()
        awaitText("+1")
        onNodeWithText("Send code via SMS").assertExists()
        onNodeWithText("Choose another method").performClick()
        awaitText("Telegram")
    }

    @Test
    fun sendingACodeOpensTheCodeInputOfTheServersSize() = runComposeUiTest {
        startSession()
        showPhoneStep()
        awaitText("+34")
        val field = onNode(hasSetTextAction())
        field.performTextInput("61234")
        waitForIdle()
        // With only five digits entered the send button stays disabled; the remaining four digits
        // enable it.
        onNodeWithText("Send code via WhatsApp").assertIsNotEnabled()
        field.performTextInput("5678")
        waitForIdle()
        onNodeWithText("Send code via WhatsApp").assertIsEnabled().performClick()

        awaitText("Enter the 4-digit code sent to +34 612 34 56 78.")
        // The server delivered a 4-digit code, matching the 4-digit prompt.
        assertEquals(4, server.deliveredCode("+34612345678")!!.length)
        onNodeWithText("Resend code in 01:00").assertIsNotEnabled()
        assertTrue(completed.isEmpty() && responses.isEmpty())
    }

    @Test
    fun aWrongCodeIsRefusedAndTheNumberEditableThenTheRightOneAdvances() = runComposeUiTest {
        startSession()
        showPhoneStep()
        awaitText("+34")
        sendCodeTo("612345678")
        val first = server.deliveredCode("+34612345678")!!
        // Types whichever of 0000 and 1111 differs from the delivered code, so the first try is
        // always wrong.
        onNode(hasSetTextAction()).performTextInput(if (first == "0000") "1111" else "0000")
        // With the fixture's three attempts, one failure leaves two.
        awaitText("Wrong code, 2 attempts left")
        onNodeWithText("OK").performClick()

        // Back to the number: it is kept, and a new code waits for the resend countdown
        onNodeWithContentDescription("Edit phone").performClick()
        awaitText("612345678")
        onNodeWithText("Send code in 01:00").assertIsNotEnabled()
        // Advancing the looper's clock by 60 s ends the countdown, enabling the send again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        sendCodeTo("612345678")
        val code = server.deliveredCode("+34612345678")!!
        onNode(hasSetTextAction()).performTextInput(code)

        me.didit.sdk.waitUntil { waitForIdle(); responses.isNotEmpty() }
        // The verified code produces exactly one response, which points to EMAIL.
        assertEquals(SessionCurrentStep.EMAIL, responses.single().nextStepEnum)
        assertEquals("EMAIL", server.currentStep)
    }

    @Test
    fun sessionNumbersAndEarlierSendsAreKept() {
        // A number the session gives is split by calling code and locked; geolocation does not override it
        startSession { it.replace("\"phone_max_check_attempts\": 3,", "\"phone_max_check_attempts\": 3, \"phone_number\": \"+14155552671\",") }
        // A send 20 s ago leaves about 40 s of the 60 s countdown; allowing for startup time, 38
        // to 40 is accepted.
        phonePrefs().edit().putLong("lastSendPhoneCodeAt", System.currentTimeMillis() - 20_000).commit()
        val coordinator = PhoneCoordinator()
        coordinator.start()
        // The test waits until geolocation has been tried, then lets posted work run, so that a
        // late override from it would show in the assertions.
        waitUntil { GeolocationManager.detectionAttempted.value }
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("US", coordinator.countryAlpha2Code.value)
        assertEquals("4155552671", coordinator.phoneNumber.value)
        assertTrue(coordinator.isPhonePreFilled.value)
        // The channels are those the session allows for the US, with SMS first and selected.
        assertEquals(listOf(PhoneChannel.SMS, PhoneChannel.TELEGRAM), coordinator.availableChannels.value)
        assertEquals(PhoneChannel.SMS, coordinator.selectedChannel.value)
        // The resend countdown resumes where the last send left it
        assertTrue(coordinator.countdown.value in 38..40)
        assertFalse(coordinator.canResend.value)
        coordinator.cleanup()
    }

    @Test
    fun aNumberTheServerKnowsVerifiedGoesStraightOn() {
        startSession()
        val coordinator = PhoneCoordinator()
        coordinator.onComplete = { completed += it }
        coordinator.start()
        coordinator.selectCountry("GB")
        coordinator.updatePhoneNumber("7400 123456")
        coordinator.sendCode()

        waitUntil { completed.isNotEmpty() }
        assertEquals(listOf(SessionCurrentStep.EMAIL), completed)
        assertFalse(coordinator.showOTPInput.value)
        coordinator.cleanup()
    }
}
