/*
 * Chooses and renders one screen for the current FlowState, reading the flow inputs through
 * Compose State so that a change in flow state, features, index, processing flag, session status
 * or error config recomposes it. ResubmitInfo, Start, Transition, Done and Error each map to one
 * screen, while Step dispatches on the step's ordinal to a feature view. Feature steps that own a
 * coordinator remember it while their branch stays composed, and they start it from a
 * LaunchedEffect keyed on the flow state. User actions reach VerificationCoordinator through small
 * callback objects, and a null flow state renders nothing.
 */
package me.didit.sdk.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.util.UUID
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.nfc.NfcStepRegistry
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.ui.DocumentStepView
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.features.documentai.ui.DocumentAiStepView
import me.didit.sdk.features.email.EmailStepView
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.ui.FaceStepView
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.ui.KybStepView
import me.didit.sdk.features.phone.PhoneStepView
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.ui.PoaStepView
import me.didit.sdk.features.questionnaire.ui.QuestionnaireStepView
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.ui.flow.ErrorConfig
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.VerificationCoordinator
import me.didit.sdk.ui.screens.FeatureTransitionScreen
import me.didit.sdk.ui.screens.ResubmitInfoScreen
import me.didit.sdk.ui.screens.StartKYCScreen
import me.didit.sdk.ui.screens.VerificationDoneScreen
import me.didit.sdk.ui.screens.VerificationErrorScreen

// Renders the screen that matches the current flow state.
internal class VerificationFlowStateContent(
    private val config: Configuration,
    private val requestExit: () -> Unit,
    private val flowState: State<FlowState?>,
    private val coordinator: VerificationCoordinator,
    private val features: State<List<FeatureType>>,
    private val currentFeatureIndex: State<Int>,
    private val isBackendProcessing: State<Boolean>,
    private val sessionStatus: State<SessionStatus>,
    private val errorConfig: State<ErrorConfig?>
) {

    /**
     * Reads each State's value during composition, so Compose re-runs this whenever one of them
     * changes; every matched branch returns after emitting its content, so at most one screen is
     * shown.
     */
    @Composable
    operator fun invoke() {
        // A null state, or a state that matches none of the checks below, falls through every
        // check and renders nothing.
        val state = flowState.value
        if (state is FlowState.ResubmitInfo) {
            ResubmitInfoScreen(VerificationFlowProceedFromResubmitInfo(coordinator))
            return
        }
        if (state is FlowState.Start) {
            val list = features.value
            val i1 = currentFeatureIndex.value
            // Passes null instead of requestExit when showCloseButton is off; every screen below
            // uses this same rule for its close argument.
            val close = if (config.showCloseButton) requestExit else null
            StartKYCScreen(list, i1, VerificationFlowProceedFromStart(coordinator), close)
            return
        }
        if (state is FlowState.Transition) {
            val state1 = flowState.value
            val transition = state1 as FlowState.Transition
            FeatureTransitionScreen(
                transition.step,
                transition.instanceNumber,
                currentFeatureIndex.value,
                features.value.size,
                if (config.showCloseButton) requestExit else null,
                VerificationFlowProceedFromTransition(coordinator, transition)
            )
            return
        }
        if (state is FlowState.Step) {
            val state1 = flowState.value
            val step = (state1 as FlowState.Step).step
            // Dispatches on the step's ordinal.
            val i1 = step.ordinal
            // Ordinals are grouped into branches; ordinals not listed, for example 14 and 15,
            // reach the else branch and show nothing.
            when (i1) {
                0, 1 -> {
                    // remember keeps one DocumentCoordinator while this branch stays composed, so
                    // a move between ordinals 0 and 1 reuses the instance while the effect below
                    // restarts.
                    val documentCoordinator = remember { DocumentCoordinator() }
                    val state2 = flowState.value
                    // Keyed on the flow state: the start block runs once for each distinct Step
                    // state and is cancelled and rerun when that state changes. The block object
                    // is rebuilt on each recomposition, but it is not a key.
                    LaunchedEffect(
                        state2,
                        VerificationFlowStartDocumentStep(documentCoordinator, step, coordinator)
                    )
                    // onComplete is a no-op because the document step's completion reaches the
                    // coordinator through setOnComplete, which the effect above installs.
                    DocumentStepView(
                        documentCoordinator,
                        features.value.size,
                        currentFeatureIndex.value,
                        if (config.showCloseButton) requestExit else null,
                        onComplete = VerificationFlowDocumentCompleteNoOp
                    )
                }
                // Phone and email views take no feature coordinator; completion and response go
                // straight to VerificationCoordinator through wrapper callbacks, and requestExit
                // is also passed unconditionally as the last argument.
                8, 7 -> {
                    PhoneStepView(
                        features.value.size,
                        currentFeatureIndex.value,
                        if (config.showCloseButton) requestExit else null,
                        VerificationFlowPhoneStepComplete(coordinator),
                        VerificationFlowPhoneStepResponse(coordinator),
                        requestExit
                    )
                }
                10, 9 -> {
                    EmailStepView(
                        features.value.size,
                        currentFeatureIndex.value,
                        if (config.showCloseButton) requestExit else null,
                        VerificationFlowEmailStepComplete(coordinator),
                        VerificationFlowEmailStepResponse(coordinator),
                        requestExit
                    )
                }
                // The NFC view is rendered through NfcStepRegistry with an untyped completion
                // callback; unlike the document view, it takes the index before the feature count.
                2 -> {
                    NfcStepRegistry.Render(
                        currentFeatureIndex.value,
                        features.value.size,
                        if (config.showCloseButton) requestExit else null,
                        VerificationFlowNfcStepComplete(coordinator)
                    )
                }
                // One PoaCoordinator is remembered for this branch, and the view's own completion
                // callback is a no-op because completion handling is set on poaCoordinator by the
                // effect instead.
                11 -> {
                    val poaCoordinator = remember { PoaCoordinator() }
                    val state2 = flowState.value
                    LaunchedEffect(
                        state2,
                        VerificationFlowStartPoaStep(poaCoordinator, coordinator)
                    )
                    PoaStepView(
                        poaCoordinator,
                        features.value.size,
                        currentFeatureIndex.value,
                        if (config.showCloseButton) requestExit else null,
                        VerificationFlowPoaCompleteNoOp
                    )
                }
                12 -> {
                    val context = LocalContext.current
                    // The upload manager is remembered together with the current Android context,
                    // so it survives recompositions of this branch.
                    val manager = remember { DocumentAiUploadManager(context) }
                    val data = DiditSdk.sessionStepData
                    // Missing session data and a null document list both yield an empty list for
                    // the view.
                    val documentAiDocuments = data?.documentAiDocuments ?: emptyList()
                    val state2 = flowState.value
                    // This effect only sets the manager's onComplete; it starts nothing.
                    LaunchedEffect(
                        state2,
                        VerificationFlowSetDocumentAiOnComplete(manager, coordinator)
                    )
                    DocumentAiStepView(
                        manager,
                        documentAiDocuments,
                        features.value.size,
                        currentFeatureIndex.value,
                        if (config.showCloseButton) requestExit else null
                    )
                }
                13 -> {
                    val data = DiditSdk.sessionStepData
                    // With no session data or no questionnaire id, the view gets a random UUID
                    // string as its id.
                    val questionnaireId = data?.questionnaire?.questionnaireId
                        ?: UUID.randomUUID().toString()
                    QuestionnaireStepView(
                        questionnaireId,
                        features.value.size,
                        currentFeatureIndex.value,
                        if (config.showCloseButton) requestExit else null,
                        VerificationFlowQuestionnaireStepComplete(coordinator),
                        VerificationFlowQuestionnaireStepResponse(coordinator),
                        requestExit
                    )
                }
                // Ordinals 3 to 6 share one remembered FaceCoordinator; isBackendProcessing is
                // read here, so the view recomposes when that flag changes.
                3, 4, 6, 5 -> {
                    val faceCoordinator = remember { FaceCoordinator() }
                    val state2 = flowState.value
                    LaunchedEffect(state2, VerificationFlowStartFaceStep(faceCoordinator, coordinator))
                    FaceStepView(
                        faceCoordinator,
                        currentFeatureIndex.value,
                        features.value.size,
                        if (config.showCloseButton) requestExit else null,
                        isBackendProcessing.value
                    )
                }
                // KYB ordinals 16 to 19 share one remembered KybCoordinator; the effect restarts
                // with the current step whenever the flow state changes.
                16, 17, 18, 19 -> {
                    val kybCoordinator = remember { KybCoordinator() }
                    val state2 = flowState.value
                    LaunchedEffect(
                        state2,
                        VerificationFlowStartKybStep(kybCoordinator, step, coordinator)
                    )
                    KybStepView(
                        kybCoordinator,
                        features.value.size,
                        currentFeatureIndex.value,
                        if (config.showCloseButton) requestExit else null
                    )
                }
                // Done-step ordinals show the done screen directly with the current session
                // status; finishWithSuccess runs only through the callback.
                20, 21, 22 -> {
                    VerificationDoneScreen(
                        sessionStatus.value,
                        VerificationFlowFinishFromDoneStep(coordinator)
                    )
                }
                else -> {
                    // Unmapped ordinals render nothing and are logged only when SdkLogger is
                    // enabled.
                    if (SdkLogger.isEnabled) {
                        android.util.Log.w("DiditSDK", "[VerificationFlow] Unknown step type: " + step.value)
                    }
                }
            }
            return
        }
        if (state is FlowState.Done) {
            // With closeOnComplete the flow finishes without drawing anything; the constant Unit
            // key makes the effect run once while this branch stays composed, not on each
            // recomposition.
            if (config.closeOnComplete) {
                val unit = Unit
                LaunchedEffect(unit, VerificationFlowAutoFinishOnComplete(coordinator))
            } else {
                VerificationDoneScreen(
                    sessionStatus.value,
                    VerificationFlowFinishFromDoneState(coordinator)
                )
            }
            return
        }
        if (state is FlowState.Error) {
            // This local config shadows the class's Configuration, and a null error config falls
            // back to ErrorConfig.DEFAULT.
            val config = errorConfig.value
            VerificationErrorScreen(
                config ?: ErrorConfig.DEFAULT,
                VerificationFlowRetry(coordinator),
                VerificationFlowCancel(coordinator)
            )
            return
        }
    }
}
