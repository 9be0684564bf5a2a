/*
 * Shows the KYB screen that matches the coordinator's current screen state. Each screen gets the
 * same coordinator, a one-based step number, the total feature count and the optional close
 * callback.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.KybScreen

@Composable
fun KybStepView(
    coordinator: KybCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
) {
    // Subscribes to the coordinator's screen state, so the view recomposes and swaps screens
    // whenever the coordinator moves to a new screen.
    val screen by coordinator.currentScreen.collectAsState()
    when (screen) {
        // Adding one turns the zero-based index into a step number: index 0 with totalFeatures 3
        // is passed as step 1 of 3.
        KybScreen.SEARCH -> CompanySearchScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        KybScreen.RESULTS -> SearchResultsScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        KybScreen.CONFIRMATION -> CompanyConfirmationScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        KybScreen.MANUAL_ENTRY -> ManualEntryScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        KybScreen.PROCESSING -> ProcessingScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        KybScreen.DOCUMENTS -> DocumentUploadScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        KybScreen.KEY_PEOPLE_CONFIRMATION -> KeyPeopleConfirmationScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        // SENDING_LINKS and ASSOCIATED_PARTIES render the same composable.
        KybScreen.SENDING_LINKS -> AssociatedPartiesScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        KybScreen.ASSOCIATED_PARTIES -> AssociatedPartiesScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        // Any other screen renders nothing.
        else -> {}
    }
}
