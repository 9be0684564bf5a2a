package me.didit.sdk.example

import android.app.Activity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.VerificationResult

/**
 * The example host app's screen. It does the host's part only: initializes the Didit SDK, starts a
 * verification (by session token, or by workflow which creates the session), opens the SDK's verification
 * screen once the session is loaded, and keeps the result the SDK hands back.
 */
class ExampleHostActivity : Activity() {

    private val scope = MainScope()

    var result: VerificationResult? = null
        private set

    fun verify(token: String?, workflowId: String?, configuration: Configuration) {
        DiditSdk.initialize(this)
        val onResult: (VerificationResult) -> Unit = { result = it }
        if (workflowId != null) {
            DiditSdk.startVerification(workflowId, configuration = configuration, onResult = onResult)
        } else {
            DiditSdk.startVerification(checkNotNull(token), configuration, onResult)
        }
        scope.launch {
            val state = DiditSdk.state.first { it == DiditSdkState.Ready || it is DiditSdkState.Error || result != null }
            if (state == DiditSdkState.Ready) DiditSdk.launchVerificationUI(this@ExampleHostActivity)
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
