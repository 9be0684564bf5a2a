package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

/**
 * Scrolls so that the given position ends up slightly below the top of the visible area.
 */
internal class ManualEntryScreenScrollToFirstError(
    private val scrollState: ScrollState,
    private val target: Int
) : suspend (CoroutineScope) -> Unit {

    /**
     * ScrollState positions are in pixels, so this lands 40 px above the target without going
     * below zero. A target of 200 scrolls to 160; a target of 30 scrolls to 0.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        scrollState.animateScrollTo(maxOf(0, target - 40))
    }
}
