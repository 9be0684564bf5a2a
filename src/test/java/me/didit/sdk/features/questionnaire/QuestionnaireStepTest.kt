/*
 * Drives QuestionnaireStepView in Compose under Robolectric, against a local API server loaded
 * from a session file. Each test starts the session, shows the step, then types, taps, answers
 * Android date and time dialogs and a file picker. Finally it reads the form the server received.
 * `completed` collects each step passed to `onComplete`. `await` turns a timed-out wait into an
 * AssertionError that lists every text on screen. Values that look like JSON objects in
 * `assertForm` are compared as parsed JSON, so key order and spacing don't matter.
 */
package me.didit.sdk.features.questionnaire

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.google.gson.JsonParser
import java.io.File
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.features.questionnaire.ui.QuestionnaireStepView
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.seedGeolocation
import me.didit.sdk.startApiServer
import me.didit.sdk.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import verificationapi.VerificationApiServer
import verificationapi.submittedQuestionnaire

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class QuestionnaireStepTest {

    private lateinit var server: VerificationApiServer
    private lateinit var host: ComponentActivity
    /**
     * Tests expect exactly one entry once the questionnaire is submitted.
     */
    private val completed = mutableListOf<SessionCurrentStep>()

    private fun startSession(file: String, token: String) {
        server = startApiServer(file)
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        seedGeolocation(host, token)
        DiditSdk.initialize(host)
        DiditSdk.startVerification(token) { }
        // Returns once the SDK has loaded the session, so the step view has its questionnaire.
        waitUntil { DiditSdk.state.value == DiditSdkState.Ready }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun ComposeUiTest.showStep() = setContent {
        CompositionLocalProvider(LocalContext provides host) {
            QuestionnaireStepView("q", 2, 0, onComplete = { completed += it })
        }
    }

    /** Waits (running the main looper, where the coordinator works) until [condition] holds. */
    private fun ComposeUiTest.await(what: String, condition: () -> Boolean) = try {
        // Each round runs pending main-looper work before checking.
        waitUntil(10_000) { waitForIdle(); condition() }
    } catch (e: IllegalStateException) {
        // A matcher that accepts every node, so all text on screen is gathered.
        val shown = onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        throw AssertionError("$what did not happen; the screen shows $shown", e)
    }

    private fun ComposeUiTest.awaitText(text: String) =
        await("\"$text\" shown") { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Counts text fields in tree order, so indexes shift as fields appear, such as a details field
     * after choosing "Other".
     */
    private fun ComposeUiTest.textField(index: Int) = onAllNodes(hasSetTextAction())[index]

    /** Taps [text] (through its click action: it may lie below the fold of nested scrolling lists). */
    private fun ComposeUiTest.tap(text: String) {
        onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        waitForIdle()
    }

    private fun ComposeUiTest.chooseCountry(search: String, name: String) {
        tap("Select a country")
        awaitText("Search country")
        // The country search field is the last text field on screen, after the form's fields.
        onAllNodes(hasSetTextAction()).onLast().performTextInput(search)
        awaitText(name)
        tap(name)
    }

    /** The consent's check box: the small square that toggles it. */
    private fun ComposeUiTest.tickConsent() {
        // 22 dp in pixels at the test's density. `onNode` needs exactly one clickable node of that
        // exact size.
        val side = with(density) { 22.dp.roundToPx() }
        onNode(hasClickAction() and SemanticsMatcher("22dp box") { n: SemanticsNode -> n.size.width == side && n.size.height == side })
            .performSemanticsAction(SemanticsActions.OnClick)
        waitForIdle()
    }

    private fun ComposeUiTest.submitAndAwait(next: SessionCurrentStep) {
        tap("Submit")
        // Submitting must complete the step once, with [next] as the step that follows.
        await("the step's completion") { completed.isNotEmpty() }
        assertEquals(listOf(next), completed)
    }

    private fun assertForm(expected: Map<String, String>) {
        // `!!` fails the test if the server received no questionnaire.
        val form = server.submittedQuestionnaire()!!
        for ((key, value) in expected) {
            val json = value.startsWith("{")
            // A missing key gives null, so an expected key not sent fails with that key's name.
            assertEquals(key, if (json) JsonParser.parseString(value) else value, form[key]?.let { if (json) JsonParser.parseString(it) else it })
        }
    }

    @Test
    fun sectionsGoBackAndForthAndNextNamesEachMissingAnswer() = runComposeUiTest {
        startSession("questionnaire.json", "token-questionnaire")
        showStep()
        awaitText("Your activity")
        onNodeWithText("Tell us what you do").assertExists()
        // Back is off on the first section.
        onNodeWithText("Back").assertIsNotEnabled()
        // Employer stays hidden until "Employed" is chosen.
        assertTrue(onAllNodesWithText("EMPLOYER", substring = true).fetchSemanticsNodes().isEmpty())

        // Next with nothing answered reports every missing required answer, each by name.
        tap("Next")
        awaitText("\"Occupation\" is required")
        onNodeWithText("\"Phone\" is required", substring = true).assertExists()

        // Employed shows the employer question, which its required_if makes required
        tap("Employed")
        // The asterisk marks Employer as required now.
        awaitText("EMPLOYER *")
        tap("Next")
        awaitText("\"Employer\" is required")
        textField(0).performTextInput("Acme")
        // "201" is too short to pass as a phone number.
        textField(1).performTextInput("201")
        tap("Next")
        awaitText("Please enter a valid phone number")
        textField(1).performTextReplacement("2015550123")
        tap("Next")

        // The second section is the last, so it offers Submit.
        awaitText("Where you live")
        onNodeWithText("Submit").assertExists()
        tap("Back")
        awaitText("Your activity")
        // Going back keeps the answer given.
        onNodeWithText("Acme").assertExists()
        assertTrue(completed.isEmpty())
    }

    @Test
    fun everyInputTypeAnswersAndIsSentInItsWireForm() = runComposeUiTest {
        startSession("questionnaire-inputs.json", "token-questionnaire-inputs")
        showStep()
        awaitText("Inputs")
        listOf("Almost done", "One more thing", "We keep your answers private.").forEach { onNodeWithText(it).assertExists() }
        textField(0).performTextInput("Ada")
        textField(1).performTextInput("Engineer")
        // The comma is typed first; the replacement and the input that follow end on "36.5", which
        // is sent as 36.5.
        textField(2).performTextInput("36,7")
        textField(2).performTextReplacement("36.") // the last digit taken back keeps the point
        textField(2).performTextInput("5")

        onNodeWithText("Select a date").performClick() // the Android picker opens on the main thread
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // The month is counted from zero, so 4 is May and the date is sent as "1990-05-17".
            updateDate(1990, 4, 17)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        onNodeWithText("Select a time").performClick() // the Android picker opens on the main thread
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            updateTime(9, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        awaitText("09:30")
        tap("Select an option")
        awaitText("Pro")
        tap("Pro")
        // Kotlin and Another are both ticked, and Another asks for details, sent as "text":
        // "Rust".
        tap("Kotlin")
        tap("Another")
        awaitText("Please provide details")
        textField(3).performTextInput("Rust")
        // Searching "Spa" finds Spain, whose answer is sent as "ESP".
        chooseCountry("Spa", "Spain")
        tickConsent()

        submitAndAwait(SessionCurrentStep.FINISHED)
        assertForm(
            mapOf(
                "locale" to "en",
                "u-name" to """{"value": "Ada"}""",
                "u-bio" to """{"value": "Engineer"}""",
                "u-age" to """{"value": 36.5}""",
                "u-birth" to """{"value": "1990-05-17"}""",
                "u-time" to """{"value": "09:30"}""",
                "u-plan" to """{"value": "pro"}""",
                "u-langs" to """{"value": ["kotlin", "other"], "text": "Rust"}""",
                "u-country" to """{"value": "ESP"}""",
                "u-terms" to """{"value": true}""",
            )
        )
    }

    @Test
    fun aFilledQuestionnaireIsSubmittedWithItsProtectedFileAndTheFlowAdvances() = runComposeUiTest {
        startSession("questionnaire.json", "token-questionnaire")
        showStep()
        awaitText("Your activity")
        // "Other" asks for details, filled as the first text field.
        tap("Other")
        awaitText("Please provide details")
        textField(0).performTextInput("Freelance")
        textField(1).performTextInput("2015550123")
        tap("Next")
        awaitText("Where you live")

        // Field 1, the extra street info, is left empty and sent as "".
        listOf(0 to "1 Main St", 2 to "Springfield", 3 to "IL", 4 to "62701").forEach { (i, text) -> textField(i).performTextInput(text) }
        chooseCountry("Spa", "Spain")
        // "%PDF-1.7 encrypted" is 18 bytes, so the form names the file with "(18 bytes)".
        val pdf = File.createTempFile("statement", ".pdf").apply { writeBytes("%PDF-1.7 encrypted".toByteArray()) }
        tap("Upload a file")
        awaitText("Choose a file")
        tap("Choose a file")
        waitForIdle()
        val picker = shadowOf(host).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        awaitText("File password")
        // The password field is the last text field, after the address fields.
        onAllNodes(hasSetTextAction()).onLast().performTextInput("s3cret")
        tap("Ok")
        // Once the file is accepted, its name shows and another file can be added.
        awaitText(pdf.name)
        onNodeWithText("Add file").assertExists()
        tickConsent()

        // Submitting moves the flow to liveness, on the screen and on the server.
        submitAndAwait(SessionCurrentStep.LIVENESS)
        assertEquals("LIVENESS", server.currentStep)
        assertForm(
            mapOf(
                "u-occupation" to """{"value": "other", "text": "Freelance"}""",
                "u-phone" to """{"value": {"countryCode": "US", "callingCode": "1", "number": "2015550123"}}""",
                "u-address" to """{"value": {"street": "1 Main St", "streetExtraInfo": "", "city": "Springfield",
                    "state": "IL", "postalCode": "62701", "country": "ESP"}}""",
                "u-proof__0" to "${pdf.name} (18 bytes)",
                "u-proof__0_mimetype" to "application/pdf",
                "u-proof__0_password" to "s3cret",
                "u-consent" to """{"value": true}""",
            )
        )

        // Sent again, the server refuses it: its detail shows and the flow does not move
        tap("Submit")
        // The server's refusal detail is shown, and `completed` still holds one step.
        awaitText("The session is not at the questionnaire step")
        assertEquals(1, completed.size)
    }
}
