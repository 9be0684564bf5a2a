/*
 * Runs the KYB step as a Compose UI test against the local API server started from kyb.json. The
 * session's step list is trimmed so it starts at the step under test, and the device's country is
 * seeded as GB. startSession readies the SDK and starts a KybCoordinator on that step. showKyb
 * then renders KybStepView with the activity as LocalContext. Tests go through registry search,
 * confirmation, manual entry, document uploads and key people. They advance the test's main clock
 * where a search waits on the registries, and check both the coordinator's screen and the server's
 * current step.
 */
package me.didit.sdk.features.kyb

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.features.kyb.ui.KybStepView
import me.didit.sdk.models.kyb.KybCompanyData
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
import verificationapi.VerificationApiServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class KybStepTest {

    private lateinit var server: VerificationApiServer
    private lateinit var host: ComponentActivity
    private lateinit var coordinator: KybCoordinator
    private val completed = mutableListOf<SessionCurrentStep>()

    /** The SDK started on the KYB session from [step] on (earlier steps done), on a device located in the UK. */
    private fun startSession(step: String = "KYB_REGISTRY") {
        server = startApiServer("kyb.json") { json ->
            val session = JsonParser.parseString(json).asJsonObject
            val steps = session.getAsJsonArray("steps")
            // Drops leading entries until the first one's step equals step, so the session resumes
            // there. step must name one of the session's steps.
            while (steps[0].asJsonObject.get("step").asString != step) steps.remove(0)
            session.toString()
        }
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // GB is the seeded country, which the search screen later shows as United Kingdom.
        seedGeolocation(host, "token-kyb", "GB")
        DiditSdk.initialize(host)
        DiditSdk.startVerification("token-kyb") { }
        waitUntil { DiditSdk.state.value == DiditSdkState.Ready }
        // As the verification flow does when the step is a KYB one
        coordinator = KybCoordinator()
        // The step name passed in is also the one the coordinator starts on, through
        // SessionCurrentStep.from.
        coordinator.start(SessionCurrentStep.from(step), DiditSdk.sessionStepData)
        coordinator.onComplete = { completed += it }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun ComposeUiTest.showKyb() = setContent {
        CompositionLocalProvider(LocalContext provides host) { KybStepView(coordinator, 3, 0) }
    }

    /**
     * Polls until at least one node shows text, letting Compose settle on each round. A missing
     * node gives an empty list instead of a failed assertion.
     */
    private fun ComposeUiTest.awaitText(text: String) = waitUntil {
        waitForIdle()
        onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Counts editable fields in semantics order, so each index used below depends on the current
     * form's layout.
     */
    private fun ComposeUiTest.textField(index: Int) = onAllNodes(hasSetTextAction())[index]

    private fun ComposeUiTest.chooseCountry(opener: String, query: String, name: String) {
        // Scrolls to the node showing opener and taps it, opening the country picker.
        onNodeWithText(opener).performScrollTo().performClick()
        awaitText("Select country")
        // The picker's search box is the last editable field on screen.
        onAllNodes(hasSetTextAction()).onLast().performTextInput(query)
        awaitText(name)
        // The last node showing name is tapped, since name may also appear earlier on screen.
        onAllNodesWithText(name).onLast().performClick()
        waitForIdle()
    }

    private fun ComposeUiTest.search(name: String) {
        // The search term goes into the first editable field, replacing any earlier term.
        textField(0).performTextReplacement(name)
        onNodeWithText("Search").performClick()
        awaitText("Search results")
    }

    @Test
    fun aSearchListsTheCountrysCompaniesOnceTheRegistriesAnswer() = runComposeUiTest {
        startSession()
        showKyb()
        // The country comes from the device's location; the registries answer after a status poll
        awaitText("United Kingdom")
        search("acme")
        // Right after the search, the results are still pending.
        onNodeWithText("Still searching registries…").assertExists()
        // Advances the test's main clock by 3.1 s, so the status poll the search waits on can run.
        mainClock.advanceTimeBy(3_100)
        awaitText("Acme Widgets Ltd")
        onNodeWithText("Acme Holdings Ltd").assertExists()
        onNodeWithText("DISSOLVED").assertExists()
        // The US company is not listed for a UK search.
        assertTrue(onAllNodesWithText("Acme Delaware Inc").fetchSemanticsNodes().isEmpty())
        // With no company picked, Check company stays disabled.
        onNodeWithText("Check company").assertIsNotEnabled()

        // A US search needs the state, and finds that state's companies only
        onNodeWithContentDescription("Back").performClick()
        awaitText("Find your company")
        chooseCountry("United Kingdom", "United St", "United States")
        awaitText("STATE")
        // The name can be typed once a state is chosen
        assertTrue(onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())
        onNodeWithText("State").performClick()
        awaitText("Delaware")
        onNodeWithText("Delaware").performClick()
        search("acme")
        mainClock.advanceTimeBy(3_100)
        awaitText("Acme Delaware Inc")
        // Only the chosen state's companies are listed, so the Texas one is absent.
        assertTrue(onAllNodesWithText("Acme Texas LLC").fetchSemanticsNodes().isEmpty())
        // Entered by hand from there, the company starts in the United States with that state picked
        onNodeWithText("Enter it manually").performClick()
        awaitText("Delaware")
        // Back from manual entry returns to the same results, which still list the Delaware
        // company.
        onNodeWithContentDescription("Back").performClick()
        awaitText("Acme Delaware Inc")

        // A name the registry lacks: the empty state, and the way to enter the company by hand
        onNodeWithContentDescription("Back").performClick()
        search("Zeta Trading")
        mainClock.advanceTimeBy(3_100)
        awaitText("No companies found")
        onNodeWithText("Enter it manually").performClick()
        awaitText("Enter your company")
        // The manual path is the coordinator's MANUAL_ENTRY screen.
        assertEquals(KybScreen.MANUAL_ENTRY, coordinator.currentScreen.value)
    }

    @Test
    fun aSelectedCompanyIsConfirmedFromTheRegistryAndSubmitted() = runComposeUiTest {
        startSession()
        showKyb()
        awaitText("United Kingdom")
        search("acme widgets")
        mainClock.advanceTimeBy(3_100)
        awaitText("Acme Widgets Ltd")
        onNodeWithText("Acme Widgets Ltd").performClick()
        onNodeWithText("Check company").performClick()

        // The form is prefilled from the registry: the date normalised, the phone split into its parts
        awaitText("Confirm your company")
        onNodeWithText("Acme Widgets Ltd").assertExists()
        onNodeWithText("2015-03-12").assertExists()
        onNodeWithText("+44").assertExists()
        onNodeWithText("2079460000").assertExists()
        onNodeWithText("Confirm company").performClick()

        awaitText("Company documents")
        // Confirming moves the server to KYB_DOCUMENTS. The refreshed session data asks the
        // documents to match the confirmed company name.
        assertEquals("KYB_DOCUMENTS", server.currentStep)
        assertEquals("Acme Widgets Ltd", DiditSdk.sessionStepData?.kybDocumentRequirements?.mustMatch?.single()?.value)
    }

    @Test
    fun aCompanyEnteredByHandIsRefusedUntilItsRequiredFieldsAreFilled() = runComposeUiTest {
        startSession()
        coordinator.navigateTo(KybScreen.MANUAL_ENTRY)
        // Sent without its registration number, the server refuses the company and says why
        runBlocking { coordinator.submitCompany(KybCompanyData(companyName = "Zeta Trading SL", countryCode = "ES")) }
        showKyb()
        // The shown message joins the server's field name and its message, and the screen stays on
        // manual entry.
        awaitText("Submission failed: registration_number: This field is required.")
        assertEquals(KybScreen.MANUAL_ENTRY, coordinator.currentScreen.value)

        textField(0).performTextInput("Zeta Trading SL")
        // With no country chosen yet, the opener reads Select a country.
        chooseCountry("Select a country", "Spa", "Spain")
        onNodeWithText("Submit company").performClick()

        // Refused on the device: the missing field is marked, nothing is sent
        awaitText("Registration number is required")
        // The device-side check stops the submit, so the server is still at KYB_REGISTRY.
        assertEquals("KYB_REGISTRY", server.currentStep)
        // Field index 2 is the registration number here, and typing into it clears its error.
        textField(2).performTextInput("B12345678")
        waitForIdle()
        assertTrue(onAllNodesWithText("Registration number is required").fetchSemanticsNodes().isEmpty())
        onNodeWithText("Submit company").performClick()

        awaitText("Company documents")
        assertEquals("KYB_DOCUMENTS", server.currentStep)
    }

    @Test
    fun eachRequiredDocumentGroupIsUploadedInTurnThenTheKeyPeopleFollow() = runComposeUiTest {
        startSession("KYB_DOCUMENTS")
        showKyb()
        awaitText("Legal presence")
        onNodeWithText("Ownership structure").assertExists()
        onNodeWithText("Next").assertExists()
        // A 40 by 30 PNG written to a temporary file, and chosen from the picker in each pass.
        val scan = File.createTempFile("certificate", ".png").apply {
            ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", this)
        }

        // Two passes, one for each group shown: Legal presence and Ownership structure. Each pass
        // goes through the photo library picker.
        for (uploaded in 1..2) {
            onNodeWithText("Upload document").performClick()
            awaitText("Photo library")
            onNodeWithText("Photo library").performClick()
            waitForIdle()
            // The picker must be an ACTION_GET_CONTENT activity started for a result. Its result
            // is delivered back with the file's Uri.
            val picker = shadowOf(host).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(scan)))
            awaitText("Confirm")
            onNodeWithText("Confirm").performClick()
            // After the first upload, that group shows Uploaded and the next shows Required now.
            // The server has not moved on.
            if (uploaded == 1) {
                awaitText("Uploaded")
                onNodeWithText("Required now").assertExists()
                assertEquals("KYB_DOCUMENTS", server.currentStep)
            }
        }

        awaitText("Key people")
        // Only after the second upload do both the coordinator and the server move to the key
        // people.
        assertEquals(KybScreen.KEY_PEOPLE_CONFIRMATION, coordinator.currentScreen.value)
        assertEquals("KYB_KEY_PEOPLE", server.currentStep)
    }

    @Test
    fun keyPeopleAreAddedEditedAndSubmittedThenTheAssociatedPartiesShow() = runComposeUiTest {
        startSession("KYB_KEY_PEOPLE")
        showKyb()
        // Prefilled from the session: the UBO, the corporate shareholder and the director
        awaitText("John Doe")
        onNodeWithText("Acme Holdings Ltd").assertExists()
        onNodeWithText("Jane Smith").assertExists()

        onNodeWithText("+ Add representative").performScrollTo().performClick()
        awaitText("Add a person")
        textField(0).performTextInput("Max")
        textField(1).performTextInput("Mustermann")
        chooseCountry("Select a country", "Germ", "Germany")
        // Secretary is not among the roles offered for a representative, while Authorized
        // signatory is.
        onNodeWithText("Secretary").assertDoesNotExist()
        onNodeWithText("Authorized signatory").performScrollTo().performClick()
        // Field index 4 is the email in the add form, after first name, last name, the country
        // opener's row and position.
        textField(4).performTextInput("max@acme-widgets.co.uk")
        onNodeWithText("Add person").performScrollTo().performClick()
        awaitText("Max Mustermann")

        // Edited: the position is set
        onNodeWithText("Max Mustermann").performScrollTo().performClick()
        awaitText("Edit person")
        // Field index 3 is the position in the edit form. Its value then shows in the list.
        textField(3).performTextInput("Head of legal")
        onNodeWithText("Save").performScrollTo().performClick()
        awaitText("Head of legal")

        // Continue submits the key people. The screen waits on the associated parties while they
        // are pending.
        onNodeWithText("Continue").performClick()
        awaitText("Waiting for associated parties")
        assertEquals(KybScreen.ASSOCIATED_PARTIES, coordinator.currentScreen.value)
        // Every party is listed, and the corporate shareholder has a building emoji before its
        // name.
        listOf("John Doe", "Jane Smith", "Max Mustermann", "🏢 Acme Holdings Ltd").forEach { awaitText(it) }
        onNodeWithText("KYB pending").assertExists()
        onAllNodesWithText("Copy link")[0].performClick()
        waitForIdle()
        val clipboard = host.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val link = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The first Copy link puts a session link on the system clipboard, which is read back
        // through ClipboardManager.
        assertTrue(link, link.startsWith("http://localhost") && link.contains("/session/"))
        // The KYB step does not complete while the parties' checks are pending.
        assertTrue(completed.isEmpty())
    }
}
