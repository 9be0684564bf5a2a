package me.didit.sdk

import android.app.Activity
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.VerificationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import verificationapi.VerificationApiServer

@RunWith(RobolectricTestRunner::class)
class DiditSdkStartTest {

    /**
     * One test replaces this server mid-test; tearDown shuts down whichever instance is current.
     */
    private lateinit var server: VerificationApiServer
    private lateinit var host: Activity
    /**
     * Tests assert exact contents or use single(), so a callback delivered twice would fail them.
     */
    private val results = mutableListOf<VerificationResult>()

    @Before
    fun setUp() {
        server = startApiServer("document-face.json")
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        seedGeolocation(host, "token-document-face")
        DiditSdk.initialize(host)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun startByTokenLoadsTheCurrentStep() {
        DiditSdk.startVerification("token-document-face") { results += it }
        // Checked right after the call, before the looper runs, so Loading must be set
        // synchronously.
        assertEquals(DiditSdkState.Loading, DiditSdk.state.value)

        waitUntil { DiditSdk.state.value == DiditSdkState.Ready }
        val data = DiditSdk.sessionStepData!!
        assertEquals(SessionCurrentStep.OCR, data.currentStep)
        assertEquals(listOf("OCR", "LIVENESS"), data.features)
        assertEquals("Acme Bank", data.whiteLabel?.appName)
        // Reaching Ready hands nothing to the callback.
        assertTrue(results.isEmpty())
    }

    @Test
    fun aRefusedTokenIsAnExpiredSessionUntilDismissed() {
        // The token differs from the one the session file serves; the test expects this refusal to
        // surface as a "Session expired" error.
        DiditSdk.startVerification("token-of-another-session") { results += it }

        waitUntil { DiditSdk.state.value is DiditSdkState.Error }
        assertEquals(DiditSdkState.Error("Session expired"), DiditSdk.state.value)
        assertEquals(listOf(VerificationResult.Failed(VerificationError.SessionExpired, null)), results)
        // The Error state stays until dismissError, which returns the SDK to Idle.
        DiditSdk.dismissError()
        assertEquals(DiditSdkState.Idle, DiditSdk.state.value)
    }

    @Test
    fun startByWorkflowCreatesTheSession() {
        DiditSdk.startVerification("wf-kyc", vendorData = "user-42") { results += it }
        // A workflow start reports CreatingSession instead of Loading; the created session's token
        // is the session file's token.
        assertEquals(DiditSdkState.CreatingSession, DiditSdk.state.value)

        waitUntil { DiditSdk.state.value == DiditSdkState.Ready }
        assertEquals("token-document-face", DiditSdk.sessionToken)
        assertEquals(SessionCurrentStep.OCR, DiditSdk.sessionStepData?.currentStep)
    }

    @Test
    fun aDeclinedSessionThatCannotBeRetriedIsBlocked() {
        // Shuts the first server down before the replacement binds the same shared port; the edit
        // rewrites the session's "Not Started" status to "Declined".
        server.shutdown()
        server = startApiServer("document-face.json") { it.replace("\"Not Started\"", "\"Declined\"") }

        DiditSdk.startVerification(workflowId = "wf-blocked", vendorData = null) { results += it }

        // Waits on results rather than state, since this path ends back in Idle with a
        // RetryBlocked failure that still carries the declined session.
        waitUntil { results.isNotEmpty() }
        val failed = results.single() as VerificationResult.Failed
        assertEquals(VerificationError.RetryBlocked, failed.error)
        assertEquals(VerificationStatus.DECLINED, failed.session?.status)
        assertEquals(DiditSdkState.Idle, DiditSdk.state.value)
    }

    @Test
    fun cancelHandsBackTheSession() {
        DiditSdk.startVerification("token-document-face") { results += it }
        waitUntil { DiditSdk.state.value == DiditSdkState.Ready }

        // The Cancelled result must arrive before cancelVerification returns. It carries the
        // file's session id and PENDING status, and sessionToken is cleared.
        DiditSdk.cancelVerification()

        val cancelled = results.single() as VerificationResult.Cancelled
        assertEquals("b3f1c2d4-0000-4000-8000-000000000001", cancelled.session?.sessionId)
        assertEquals(VerificationStatus.PENDING, cancelled.session?.status)
        assertNull(DiditSdk.sessionToken)
    }

    @Test
    fun theVerificationScreenOpensOnlyWhenReady() {
        // Before any session is loaded, launchVerificationUI starts no activity.
        DiditSdk.launchVerificationUI(host)
        assertNull(shadowOf(host).nextStartedActivity)

        DiditSdk.startVerification("token-document-face") { results += it }
        waitUntil { DiditSdk.state.value == DiditSdkState.Ready }
        DiditSdk.launchVerificationUI(host)

        assertEquals(VerificationActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
    }
}
