/*
 * Checks that starting a verification before initialize reports a NotInitialized failure through
 * the callback and leaves the SDK state Idle.
 */
package me.didit.sdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiditSdkNotInitializedTest {

    @Test
    fun startingBeforeInitializeFails() {
        val results = mutableListOf<VerificationResult>()

        // No waitUntil: the failure must arrive before startVerification returns.
        DiditSdk.startVerification("any-token") { results += it }

        assertEquals(listOf(VerificationResult.Failed(VerificationError.NotInitialized, null)), results)
        assertEquals(DiditSdkState.Idle, DiditSdk.state.value)
    }
}
