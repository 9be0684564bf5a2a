/*
 * Runs the proof-of-address step end to end under Robolectric against a local verification API
 * server seeded from poa.json. startSession brings up the server, a host activity, the geolocation
 * and the SDK, waits for Ready, then starts a PoaCoordinator whose responses are collected. Tests
 * render PoaStepView in the host's context, click through the country and document choice, and
 * deliver files through PickedFiles. They then check both the coordinator's state and the server's
 * current step.
 */
package me.didit.sdk.features.poa

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.R
import me.didit.sdk.features.poa.ui.PoaStepView
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.seedGeolocation
import me.didit.sdk.startApiServer
import me.didit.sdk.waitUntil as eventually
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import verificationapi.VerificationApiServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PoaStepTest {

    /**
     * These are set by startSession, which every test must call first. tearDown reads server, so a
     * test that never started a session would fail there with an uninitialized lateinit.
     */
    private lateinit var server: VerificationApiServer
    private lateinit var host: ComponentActivity
    private lateinit var coordinator: PoaCoordinator
    /**
     * Each NextStepResponse the coordinator emits lands here; an empty list means the step has not
     * advanced.
     */
    private val responses = mutableListOf<NextStepResponse>()

    /** The SDK started on the proof-of-address session, on a device located in Spain. */
    private fun startSession(edit: (String) -> String = { it }) {
        // edit rewrites the session JSON text before it is served; the default leaves it
        // unchanged.
        server = startApiServer("poa.json", edit)
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Seeding "ES" for this token is why Spain is the country preselected on the selection
        // screen.
        seedGeolocation(host, "token-poa", "ES")
        PickedFiles.register()
        DiditSdk.initialize(host)
        DiditSdk.startVerification("token-poa") { }
        // The coordinator is started only after the SDK reports Ready, so sessionStepData is
        // available to it.
        eventually { DiditSdk.state.value == DiditSdkState.Ready }
        coordinator = PoaCoordinator()
        coordinator.start(DiditSdk.sessionStepData)
        coordinator.setOnResponse { responses += it }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Strings are resolved through host, the same context the UI gets, so expected texts match
     * what is rendered.
     */
    private fun str(id: Int, vararg args: Any): String = host.getString(id, *args)

    private fun ComposeUiTest.showPoaStep() {
        setContent {
            // Providing host as LocalContext makes stringResource and the pickers use the activity
            // that str and PickedFiles.pick use.
            CompositionLocalProvider(LocalContext provides host) {
                PoaStepView(coordinator, 3, 0, null) {}
            }
        }
    }

    /**
     * The match uses a substring, so "German, English, Spanish,..." is found inside a longer
     * label. The function returns a Boolean rather than asserting, so it can be polled.
     */
    private fun ComposeUiTest.hasText(text: String) =
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitForIdle runs inside each poll, so every check sees the tree after pending recomposition.
     */
    private fun ComposeUiTest.awaitText(text: String) = eventually { waitForIdle(); hasText(text) }

    /** Continues from the selection with the preselected country and document. */
    private fun ComposeUiTest.continueToUpload() {
        // This relies on the preselection from geolocation (Spain with the utility bill), so one
        // Continue reaches the upload screen.
        awaitText(str(R.string.common_continue))
        onNodeWithText(str(R.string.common_continue)).performClick()
        awaitText(str(R.string.poa_upload_button))
    }

    /** Opens the picker from the upload screen and picks [name] from the photos or the files. */
    private fun ComposeUiTest.pickFile(source: String, name: String, bytes: ByteArray, mimeType: String) {
        // The waits between steps let the click's recomposition settle before the file is
        // delivered and before the caller continues.
        onNodeWithText(str(R.string.poa_upload_button)).performClick()
        awaitText(source)
        onNodeWithText(source).performClick()
        waitForIdle()
        PickedFiles.pick(host, PickedFiles.add(name, bytes, mimeType))
        waitForIdle()
    }

    @Test
    fun theCountryAndADocumentItEnablesAreChosen() = runComposeUiTest {
        startSession()
        showPoaStep()
        // Spain from geolocation offers its two enabled documents, not the disabled one
        awaitText(str(R.string.poa_doc_utility_bill))
        onNodeWithText(str(R.string.poa_doc_bank_statement)).assertExists()
        // This absence check is immediate, not polled; it runs after awaitText has shown that the
        // document list is rendered.
        assertTrue(!hasText(str(R.string.poa_doc_government_document)))
        awaitText("German, English, Spanish,...")

        onNodeWithText(str(R.string.poa_doc_bank_statement)).performClick()
        onNodeWithText("Spain").performClick()
        awaitText("France")
        onNodeWithText("France").performClick()
        // France offers only the utility bill, so the bank statement disappearing shows that the
        // document list was rebuilt for the new country.
        eventually { waitForIdle(); !hasText(str(R.string.poa_doc_bank_statement)) }
        onNodeWithText(str(R.string.common_continue)).performClick()

        awaitText(str(R.string.poa_upload_title))
        assertEquals(PoaScreen.UPLOAD, coordinator.currentScreen.value)
        assertEquals("FRA", coordinator.selectedCountryCode.value)
        assertEquals(POADocumentType.UTILITY_BILL, coordinator.selectedDocumentType.value)

        // Going back lets another country and document be chosen
        onNodeWithContentDescription("Back").performClick()
        awaitText(str(R.string.poa_doc_bank_statement))
        onNodeWithText(str(R.string.poa_doc_bank_statement)).performClick()
        onNodeWithText(str(R.string.common_continue)).performClick()
        awaitText(str(R.string.poa_upload_title))
        assertEquals("ESP", coordinator.selectedCountryCode.value)
        assertEquals(POADocumentType.BANK_STATEMENT, coordinator.selectedDocumentType.value)
    }

    @Test
    fun aPhotoOfTheBillIsUploadedAndTheFlowAdvances() = runComposeUiTest {
        startSession()
        showPoaStep()
        continueToUpload()

        pickFile(str(R.string.document_photo_library), "bill.jpg", PickedFiles.photo(), "image/jpeg")
        onNodeWithText(str(R.string.document_confirm)).performClick()

        eventually { waitForIdle(); responses.isNotEmpty() }
        // single() also fails if more than one response arrived, so this checks that exactly one
        // advance happened.
        assertEquals(SessionCurrentStep.DOCUMENT_AI, responses.single().nextStepEnum)
        assertEquals("DOCUMENT_AI", server.currentStep)
    }

    @Test
    fun anEncryptedPdfIsAcceptedOnlyWithItsPassword() = runComposeUiTest {
        startSession()
        showPoaStep()
        continueToUpload()
        // Dating the bill today keeps it inside the age limit that rejects the 2020 bill in the
        // last test.
        val bill = pdfDocument("Electricity bill ${LocalDate.now()}", password = "s3cret")

        // Sent without a password, the server asks for it
        pickFile(str(R.string.document_browse_files), "bill.pdf", bill, "application/pdf")
        onNodeWithText(str(R.string.document_confirm)).performClick()
        awaitText(str(R.string.pdf_password_title))

        // A wrong password is refused and asked again; the step stays
        onNode(hasSetTextAction()).performTextInput("wrong")
        onNodeWithText(str(R.string.pdf_unlock)).performClick()
        awaitText(str(R.string.pdf_password_incorrect))
        assertTrue(responses.isEmpty())
        assertEquals("PROOF_OF_ADDRESS", server.currentStep)

        onNode(hasSetTextAction()).performTextInput("s3cret")
        onNodeWithText(str(R.string.pdf_unlock)).performClick()
        eventually { waitForIdle(); responses.isNotEmpty() }
        assertEquals("DOCUMENT_AI", server.currentStep)
    }

    @Test
    fun aSingleCountryWithASingleDocumentSkipsTheChoice() {
        // France has no enabled document left, so it is not offered; Spain has only the utility bill
        startSession { json ->
            json.replace("\"BANK_STATEMENT\": {\"enabled\": 1", "\"BANK_STATEMENT\": {\"enabled\": 0")
                .replace("\"FRA\": {\"UTILITY_BILL\": {\"enabled\": 1", "\"FRA\": {\"UTILITY_BILL\": {\"enabled\": 0")
        }
        // No UI is rendered: with a single country and a single document, the coordinator is
        // already on UPLOAD straight after start.
        assertEquals(PoaScreen.UPLOAD, coordinator.currentScreen.value)
        assertEquals("ESP", coordinator.selectedCountryCode.value)
        assertEquals(POADocumentType.UTILITY_BILL, coordinator.selectedDocumentType.value)
        assertFalse(coordinator.canGoBack)
    }

    @Test
    fun filesOutsideTheRulesAreRefusedAndCanBeReplaced() = runComposeUiTest {
        startSession()
        showPoaStep()
        continueToUpload()

        // Checked on the device: an image under 300 px, a PDF over 15 MB
        pickFile(str(R.string.document_photo_library), "small.jpg", PickedFiles.photo(200, 200), "image/jpeg")
        awaitText(str(R.string.upload_error_image_too_small))
        onNodeWithText(str(R.string.common_ok)).performClick()
        // The PDF header plus 16 * 1024 * 1024 zero bytes comes to 16,777,225 bytes, over the 15
        // MB named in the expected message.
        val huge = "%PDF-1.4\n".toByteArray() + ByteArray(16 * 1024 * 1024)
        pickFile(str(R.string.document_browse_files), "huge.pdf", huge, "application/pdf")
        awaitText(str(R.string.upload_error_file_too_large_with_size, 15))
        onNodeWithText(str(R.string.common_ok)).performClick()

        // Checked by the server: a bill older than the session allows, shown inline with a retry
        pickFile(str(R.string.document_browse_files), "old.pdf", pdfDocument("Electricity bill 2020-01-15"), "application/pdf")
        onNodeWithText(str(R.string.document_confirm)).performClick()
        awaitText(str(R.string.error_poa_document_expired_with_months, 6))
        // Try again returns to the upload button, and responses stays empty, so the step did not
        // advance.
        onNodeWithText(str(R.string.common_try_again)).performClick()
        awaitText(str(R.string.poa_upload_button))
        assertTrue(responses.isEmpty())
        assertEquals("PROOF_OF_ADDRESS", server.currentStep)
    }
}
