/*
 * Robolectric tests that drive the document AI upload step, with its two required documents,
 * against a local API server. showDocumentAiStep starts the server from the proof-of-address
 * session with its first step removed, so the session begins at document AI. It then brings the
 * SDK to Ready and composes DocumentAiStepView around a DocumentAiUploadManager whose completions
 * are collected. Uploads go through the on-screen upload, browse and confirm buttons, and
 * PickedFiles from the poa tests answers the picker. The tests check the counter, the manager's
 * completed keys, the next step reported and the step the server reached.
 */
package me.didit.sdk.features.documentai

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.google.gson.JsonParser
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.R
import me.didit.sdk.features.documentai.ui.DocumentAiStepView
import me.didit.sdk.features.poa.PickedFiles
import me.didit.sdk.features.poa.pdfDocument
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.seedGeolocation
import me.didit.sdk.startApiServer
import me.didit.sdk.waitUntil as eventually
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import verificationapi.VerificationApiServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DocumentAiStepTest {

    private lateinit var server: VerificationApiServer
    private lateinit var host: ComponentActivity
    private lateinit var manager: DocumentAiUploadManager
    private val completed = mutableListOf<SessionCurrentStep>()

    /** The SDK started on the session once its proof of address is done: two documents to upload. */
    private fun ComposeUiTest.showDocumentAiStep() {
        // The first entry of the session's "steps" array is removed, so the served session starts
        // at the step after proof of address.
        server = startApiServer("poa.json") { json ->
            JsonParser.parseString(json).asJsonObject.apply { getAsJsonArray("steps").remove(0) }.toString()
        }
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        seedGeolocation(host, "token-poa", "ES")
        // PickedFiles is registered before any upload, so the picker answers in upload resolve.
        PickedFiles.register()
        DiditSdk.initialize(host)
        DiditSdk.startVerification("token-poa") { }
        eventually { DiditSdk.state.value == DiditSdkState.Ready }
        manager = DocumentAiUploadManager(host)
        // onComplete receives the next session step once every document is uploaded. The tests
        // expect it to fire once, after the last document.
        manager.onComplete = { completed += it }
        // The documents to ask for come from the session, and this throws if the session data or
        // its document list is absent.
        val documents = DiditSdk.sessionStepData!!.documentAiDocuments!!
        setContent {
            CompositionLocalProvider(LocalContext provides host) {
                DocumentAiStepView(manager, documents, 3, 1)
            }
        }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun str(id: Int, vararg args: Any): String = host.getString(id, *args)

    private fun ComposeUiTest.hasText(text: String) =
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each poll waits for idle before checking, so the text is looked for only after
     * recomposition.
     */
    private fun ComposeUiTest.awaitText(text: String) = eventually { waitForIdle(); hasText(text) }

    /** Picks [bytes] from the files for the active document and confirms it. */
    private fun ComposeUiTest.upload(name: String, bytes: ByteArray, mimeType: String) {
        // The order matters: the upload button opens the choice holding "browse files", the picker
        // is answered only after that tap has been processed, and "confirm" shows only once a file
        // is picked.
        onNodeWithText(str(R.string.document_ai_upload)).performClick()
        awaitText(str(R.string.document_browse_files))
        onNodeWithText(str(R.string.document_browse_files)).performClick()
        waitForIdle()
        PickedFiles.pick(host, PickedFiles.add(name, bytes, mimeType))
        awaitText(str(R.string.document_confirm))
        onNodeWithText(str(R.string.document_confirm)).performClick()
    }

    @Test
    fun eachRequiredDocumentIsUploadedInTurnThenTheFlowAdvances() = runComposeUiTest {
        showDocumentAiStep()
        awaitText(str(R.string.document_ai_upload_your_doc, "Payslip"))
        // The counter shows the active document's position out of the required total.
        onNodeWithText("1 / 2").assertExists()

        upload("payslip.pdf", pdfDocument("Net pay 2400"), "application/pdf")
        awaitText(str(R.string.document_ai_upload_your_doc, "Tax return"))
        onNodeWithText("2 / 2").assertExists()
        onNodeWithText(str(R.string.document_ai_uploaded)).assertExists()
        // Only the payslip key is completed, and onComplete stays unfired while a document is
        // still missing.
        assertEquals(listOf("payslip"), manager.completedKeys.value.toList())
        assertTrue(completed.isEmpty())

        upload("tax.png", PickedFiles.photo(format = "png"), "image/png")
        // The tax return, a PNG that the document accepts, is the last one, so completion follows
        // its upload.
        eventually { waitForIdle(); completed.isNotEmpty() }
        assertEquals(listOf(SessionCurrentStep.LIVENESS), completed)
        assertEquals("LIVENESS", server.currentStep)
    }

    @Test
    fun aFileTypeTheDocumentDoesNotAllowIsRejectedAndRetried() = runComposeUiTest {
        showDocumentAiStep()
        awaitText(str(R.string.document_ai_upload_your_doc, "Payslip"))

        // The payslip takes PDFs only: a photo is refused with the attempts left, and the step stays
        upload("payslip.jpg", PickedFiles.photo(), "image/jpeg")
        // The shown message joins the unsupported-file text and the attempts-left text, with 2
        // attempts left, with one space.
        awaitText(str(R.string.document_ai_retry_unsupported_file) + " " + str(R.string.document_ai_retry_attempts_left, 2))
        assertTrue(manager.completedKeys.value.isEmpty())

        onNodeWithText(str(R.string.common_try_again)).performClick()
        // This waits for the retry message to go before uploading again, so the next upload starts
        // from the step's normal screen.
        eventually { waitForIdle(); !hasText(str(R.string.document_ai_retry_unsupported_file)) }
        upload("payslip.pdf", pdfDocument("Net pay 2400"), "application/pdf")
        awaitText(str(R.string.document_ai_upload_your_doc, "Tax return"))
        assertEquals(setOf("payslip"), manager.completedKeys.value)
        // With the tax return still missing, the server stays on DOCUMENT_AI.
        assertEquals("DOCUMENT_AI", server.currentStep)
    }
}
