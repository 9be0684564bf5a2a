package me.didit.sdk.ui.flow

import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Sealed, so an exhaustive when over these states stops compiling until a newly added state is
 * handled.
 */
internal sealed class FlowState {
    data object Start : FlowState()
    data object ResubmitInfo : FlowState()

    /**
     * A verification step to show. [id] defaults to 0.
     */
    data class Step(
        val step: SessionCurrentStep,
        val id: Int = 0,
    ) : FlowState()
    data object Done : FlowState()
    data object Error : FlowState()

    /**
     * Transition towards [step]; [instanceNumber] numbers the transition instance.
     */
    data class Transition(
        val step: SessionCurrentStep,
        val instanceNumber: Int,
    ) : FlowState()
}
