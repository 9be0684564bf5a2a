/*
 * Renders the manual company-details step of the KYB flow. The screen observes loading, error and
 * search-country state from the coordinator, and seeds a form state from the search country. It
 * hands that state, a per-field error map and a field-position map to CompanyFormFields. The
 * submit button's click handler is built by ManualEntryScreenValidateAndSubmit from those same
 * holders, the scroll state and the resolved validation strings. Coordinator errors appear under
 * the form, wrapped in the submission-failed format string.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.CompanyFormFields
import me.didit.sdk.features.kyb.components.CompanyFormState
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Manual Entry Screen for KYB flow.
 * Layout: FeatureStepsHeader → scrollable Title, Body, Form Section and ErrorView
 *         → PrimaryButton → PoweredBy
 */
@Composable
fun ManualEntryScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null
) {
    // The focus manager and keyboard controller serve both the tap-outside handler and the submit
    // handler; the controller can be null, hence the safe call when hiding.
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val coroutineScope = rememberCoroutineScope()

    // Each collected flow triggers recomposition; isLoading disables the button and swaps its
    // label.
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val searchCountry by coordinator.searchCountry.collectAsState()
    // The accepted countries are read once and kept for the life of this composition, so later
    // changes in the coordinator do not reach the form.
    val accepted = remember { coordinator.getAcceptedCountries() }

    // These strings are resolved here because stringResource is composable and cannot run inside
    // the click lambda.
    val requiredFmt = stringResource(R.string.kyb_validation_required)
    val invalidEmail = stringResource(R.string.kyb_validation_invalid_email)
    val errorSubmitFmt = stringResource(R.string.kyb_submission_failed)

    // Splits searchCountry at its first hyphen. For example, "US-CA" gives country "US" and region
    // "CA", "DE" gives "DE" and "", and null gives "" for both. The holder is remembered without a
    // key, so a later searchCountry change does not reset the form.
    val formStateHolder = remember { mutableStateOf(CompanyFormState(countryCode = searchCountry?.substringBefore('-') ?: "", region = searchCountry?.substringAfter('-', "") ?: "")) }
    // Writes go through the holder, and the holder itself is passed to the submit handler so it
    // reads current values rather than a captured copy.
    var state by formStateHolder
    // A snapshot map, so adding or removing an error recomposes the fields; entries are keyed by
    // field name.
    val fieldErrors = remember { SnapshotStateMap<String, String>() }
    // A plain map, so changes to it never trigger recomposition; it is shared between the form
    // fields and the submit handler.
    val fieldPositions = remember { mutableMapOf<String, Int>() }

    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // A tap on the container clears focus and hides the keyboard.
                detectTapGestures(onTap = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                })
            }
            .padding(horizontal = DiditDimensions.spacingXL)
    ) {
        // Back returns to the coordinator's results step; onClose may be null.
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = { coordinator.goBackToResults() },
            onClose = onClose
        )

        // The scroll state is created outside the Column so the submit handler can share it.
        val scrollState = rememberScrollState()

        // Scrollable content
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // ── Title ──
            Text(
                text = stringResource(R.string.kyb_manual_title),
                style = DiditTypography.title,
                color = ThemeManager.primary
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

            // ── Description ──
            Text(
                text = stringResource(R.string.kyb_manual_description),
                style = DiditTypography.body,
                color = ThemeManager.secondary
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // ── Form fields ──
            CompanyFormFields(
                state = state,
                onStateChange = remember { { newState: CompanyFormState -> state = newState } },
                errors = fieldErrors,
                onClearError = remember { { key: String -> fieldErrors.remove(key); Unit } },
                fullMode = true,
                acceptedCountries = accepted,
                fieldPositions = fieldPositions
            )

            // Error
            errorMessage?.let {
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                // The coordinator's message fills the placeholder in the submission-failed format.
                Text(
                    text = String.format(errorSubmitFmt, it),
                    style = DiditTypography.smallCaption,
                    color = Color(0xFFE53E3E)
                )
            }

            // ── Spacer(LG) ──
            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        }

        // The button sits outside the scrolling column, so it stays visible below the form.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        // ── Submit button ──
        PrimaryButton(
            text = if (isLoading) stringResource(R.string.kyb_manual_submitting) else stringResource(R.string.kyb_manual_button),
            onClick = ManualEntryScreenValidateAndSubmit(
                focusManager,
                keyboardController,
                coordinator,
                invalidEmail,
                fieldErrors,
                coroutineScope,
                formStateHolder,
                requiredFmt,
                fieldPositions,
                scrollState
            ),
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth()
        )

        // PoweredBy
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        PoweredByView(modifier = Modifier.fillMaxWidth())

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
    }
}
