/*
 * Runs the SDK's NFC step under Robolectric and Compose UI tests, against a local verification API
 * server loaded from a fixture. Each test first calls startSession and waits for the SDK to be
 * Ready. It then either renders the step through NfcStepRegistry or drives an NfcCoordinator
 * directly. Chip behaviour comes from SimulatedChip, which shadows IsoDep: a test sets
 * SimulatedChip.answer and then dispatches a tag through the shadow NfcAdapter. Outcomes are
 * checked through the values collected in completed, the server's current step and the text on
 * screen.
 */
package me.didit.sdk.features.nfc

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.nfc.NfcStepRegistry
import me.didit.sdk.features.nfc.models.NfcError
import me.didit.sdk.features.nfc.models.NfcReadResult
import me.didit.sdk.features.nfc.models.toHexString
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.seedGeolocation
import me.didit.sdk.startApiServer
import net.sf.scuba.data.Gender
import okhttp3.OkHttpClient
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import verificationapi.VerificationApiServer
import java.time.Duration

/**
 * The shadow list routes every IsoDep connect and transceive the SDK makes to SimulatedChip
 * instead of real hardware.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SimulatedChip::class])
class NfcStepTest {

    /**
     * Both lateinit fields are set by startSession, so each test must call it before touching
     * server or host; tearDown also relies on server.
     */
    private lateinit var server: VerificationApiServer
    private lateinit var host: ComponentActivity
    /**
     * Receives whatever the step's completion callback passes, so a single LIVENESS entry means
     * the flow advanced exactly once.
     */
    private val completed = mutableListOf<Any?>()

    /**
     * A getter rather than a stored value, so it re-resolves the shadow of the adapter for the
     * current host on every access; tests use it to toggle NFC and dispatch tags.
     */
    private val nfc: ShadowNfcAdapter get() = shadowOf(NfcAdapter.getDefaultAdapter(host))

    /** The SDK started on the NFC session (a passport whose MRZ key is known; skipping allowed). */
    private fun startSession(hasNfc: Boolean = true) {
        server = startApiServer("nfc.json")
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The last test turns this feature off together with setNfcHardwareExists, so that
        // NfcStepRegistry.hasDeviceNfcSupport reports false.
        shadowOf(host.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, hasNfc)
        seedGeolocation(host, "token-nfc")
        DiditSdk.initialize(host)
        DiditSdk.startVerification("token-nfc") { }
        // The step reads session data, so nothing is rendered until the SDK reports Ready.
        waitFor { DiditSdk.state.value == DiditSdkState.Ready }
    }

    @After
    fun tearDown() {
        // The SDK's clients close their idle connections first, so that the next test's server can take the port
        ApiClient.httpClient.connectionPool.evictAll()
        // NfcApiClient keeps its own client in a private field named okHttpClient, reached here by
        // reflection; renaming that field breaks every teardown.
        val nfcClient = NfcApiClient::class.java.getDeclaredField("okHttpClient").apply { isAccessible = true }
        (nfcClient.get(NfcApiClient) as OkHttpClient).connectionPool.evictAll()
        // The server shuts down only after both pools are emptied.
        server.shutdown()
    }

    /** Runs the main looper, its clock included, until [condition] holds. */
    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The deadline uses the wall clock, because the looper clock is advanced artificially
        // below.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // check throws IllegalStateException on timeout; awaitText relies on exactly that type
            // to add the screen dump.
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            // Each pass advances the main looper's fake clock by 20 ms, running posted and delayed
            // tasks, then sleeps briefly so network threads can progress in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /**
     * LocalContext is the activity, so an activity the step starts is recorded on host, where the
     * settings test reads it back.
     */
    private fun ComposeUiTest.showNfcStep() = setContent {
        CompositionLocalProvider(LocalContext provides host) {
            NfcStepRegistry.Render(1, 3, null) { completed += it }
        }
    }

    private fun ComposeUiTest.awaitText(text: String) = try {
        waitFor {
            // Lets pending recompositions settle before the semantics tree is queried.
            waitForIdle()
            onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: IllegalStateException) {
        throw AssertionError("\"$text\" not shown; the screen: " + onRoot(useUnmergedTree = true).printToString())
    }

    /**
     * The shadow adapter is never enabled before the first tap here, so the step reports NFC as
     * off.
     */
    @Test
    fun withNfcOffTheIntroOffersEnableNfcAndRechecksOnTheNextStart() = runComposeUiTest {
        startSession()
        showNfcStep()
        awaitText("Scan your document's chip")
        onNodeWithText("Start scanning").performClick()
        awaitText("NFC is turned off. Turn it on to read your document's chip.")

        onNodeWithText("Enable NFC").performClick()
        // The Enable NFC button must launch the system NFC settings screen, and the step must
        // return to its intro.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(host).nextStartedActivity.action)
        awaitText("Start scanning")
        // NFC is switched on only now, so reaching Ready to scan shows the state is checked again
        // on each start rather than remembered.
        nfc.setEnabled(true)
        onNodeWithText("Start scanning").performClick()
        awaitText("Ready to scan")
        assertTrue(nfc.isInReaderMode)
    }

    @Test
    fun skipPostsTheSkipAndTheFlowAdvances() = runComposeUiTest {
        startSession()
        showNfcStep()
        awaitText("Start scanning")
        onNodeWithText("Start scanning").performClick()
        awaitText("Skip")
        onNodeWithText("Skip").performClick()

        waitFor { waitForIdle(); completed.isNotEmpty() }
        assertEquals(listOf(SessionCurrentStep.LIVENESS), completed)
        assertEquals("LIVENESS", server.currentStep)
    }

    @Test
    fun aRefusedKeyOrALostTagShowsTheErrorAndScanningCanBeRetried() = runComposeUiTest {
        startSession()
        nfc.setEnabled(true)
        showNfcStep()
        awaitText("Start scanning")
        onNodeWithText("Start scanning").performClick()
        awaitText("Ready to scan")

        // The chip answers, but refuses the key made from the session's MRZ
        SimulatedChip.answer = SimulatedChip.refusingKey
        nfc.dispatchTagDiscovered(SimulatedChip.tag())
        awaitText("The chip refused the access key. Check that your document details are correct and try again.")
        // After the failure the step must leave reader mode, and Try again must enter it again.
        assertFalse(nfc.isInReaderMode)

        onNodeWithText("Try again").performClick()
        awaitText("Ready to scan")
        assertTrue(nfc.isInReaderMode)
        // With no answer, SimulatedChip.connect throws TagLostException, which the step reports as
        // a lost connection.
        SimulatedChip.answer = null
        nfc.dispatchTagDiscovered(SimulatedChip.tag())
        awaitText("The connection with the chip was lost. Keep your phone still on the document and try again.")
        onNodeWithText("Try again").assertExists()
        // Neither failure advances anything: the server stays on NFC and no completion is
        // recorded.
        assertEquals("NFC", server.currentStep)
        assertTrue(completed.isEmpty())
    }

    @Test
    fun aPassportReadWithBacIsUploadedAndTheFlowAdvances() = runComposeUiTest {
        startSession()
        nfc.setEnabled(true)
        showNfcStep()
        awaitText("Start scanning")
        onNodeWithText("Start scanning").performClick()
        awaitText("Ready to scan")

        // The passport whose MRZ gives the session's mrz_key: BAC, then DG1, DG2, DG11 and the SOD (no DG7)
        SimulatedChip.answer = SimulatedChip.passport(
            MRZInfo("P", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C<", "UTO", "690806", Gender.FEMALE, "940623", "ZE184226B")
        )
        nfc.dispatchTagDiscovered(SimulatedChip.tag())
        // The full read over secure messaging followed by the upload gets 30 s instead of the
        // default 10 s.
        waitFor(30_000) { waitForIdle(); completed.isNotEmpty() }
        assertEquals(listOf(SessionCurrentStep.LIVENESS), completed)
        assertEquals("LIVENESS", server.currentStep)
    }

    @Test
    fun readDataGroupsAreUploadedAndTheFlowAdvances() {
        startSession()
        val coordinator = NfcCoordinator()
        coordinator.start(DiditSdk.sessionStepData)
        coordinator.setOnComplete { completed += it }
        val mrz = MRZInfo("P", "UTO", "ERIKSSON", "ANNA MARIA", "L898902C<", "UTO", "690806", Gender.FEMALE, "940623", "ZE184226B")
        // A valid DG1 encoded from the MRZ, and a DG2 with no faces, both as hex as the upload
        // expects.
        val dg1 = DG1File(mrz).encoded.toHexString()
        val dg2 = DG2File(emptyList()).encoded.toHexString()

        // Data groups the server can't read are refused with its reason, and the step stays
        coordinator.handleReadSuccess(NfcReadResult(mapOf("DG1" to "00", "DG2" to dg2), null))
        // The first upload carries a DG1 of "00" that the server cannot parse, so it ends with the
        // server's reason as an UploadFailed error and uploading turned off.
        waitFor { coordinator.currentError.value != null }
        assertEquals(NfcError.UploadFailed("DG1 could not be read"), coordinator.currentError.value)
        assertFalse(coordinator.isUploading.value)

        // retryScanning is called before the second result is handed over.
        coordinator.retryScanning()
        coordinator.handleReadSuccess(NfcReadResult(mapOf("DG1" to dg1, "DG2" to dg2), "7700"))
        waitFor { completed.isNotEmpty() }
        assertEquals(listOf(SessionCurrentStep.LIVENESS), completed)
        assertEquals("LIVENESS", server.currentStep)
        // The coordinator also updates the SDK's shared step data, not just the server.
        assertEquals(SessionCurrentStep.LIVENESS, DiditSdk.sessionStepData?.currentStep)
    }

    @Test
    fun aDeviceWithoutNfcShowsTheUnavailableScreenWithSkip() = runComposeUiTest {
        // Hardware absence is set before startSession, so the adapter looked up during the session
        // already reflects it.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        startSession(hasNfc = false)
        assertFalse(NfcStepRegistry.hasDeviceNfcSupport(host))
        showNfcStep()
        awaitText("NFC not available")
        // On this screen Start scanning is absent, yet Skip still advances the flow the same way
        // as on the intro.
        assertTrue(onAllNodesWithText("Start scanning").fetchSemanticsNodes().isEmpty())

        onNodeWithText("Skip").performClick()
        waitFor { waitForIdle(); completed.isNotEmpty() }
        assertEquals(listOf(SessionCurrentStep.LIVENESS), completed)
        assertEquals("LIVENESS", server.currentStep)
    }
}
