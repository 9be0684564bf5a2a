/*
 * Validates the company form and, if it passes, submits it as KybCompanyData. Each call first
 * drops focus, the keyboard and any coordinator error. On failure it fills the shared field-error
 * map and scrolls to the first invalid field. On success it clears the errors, normalizes the
 * fields and launches the submission on scope without waiting for it.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.CompanyFormState
import me.didit.sdk.features.kyb.components.firstErrorField
import me.didit.sdk.features.kyb.components.validateCompanyData
import me.didit.sdk.models.kyb.KybCompanyData

internal class CompanyConfirmationScreenValidateAndSubmit(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val coordinator: KybCoordinator,
    private val invalidEmailMessage: String,
    private val fieldErrors: SnapshotStateMap<String, String>,
    private val scope: CoroutineScope,
    private val formStateDelegate: MutableState<CompanyFormState>,
    private val requiredMessageTemplate: String,
    private val fieldPositions: Map<String, Int>,
    private val scrollState: ScrollState,
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        keyboardController?.hide()
        coordinator.clearError()

        val state = formStateDelegate.value
        // Each required-field message comes from formatting requiredMessageTemplate with the
        // field.
        val errors = validateCompanyData(
            state,
            { field ->
                requiredMessageTemplate.format(field)
            },
            invalidEmailMessage,
        )
        if (errors.isNotEmpty()) {
            // Clearing before putAll replaces stale errors rather than merging with them.
            fieldErrors.clear()
            fieldErrors.putAll(errors)
            val targetField = firstErrorField(errors)
            // No first error field, or no recorded position for it, scrolls to the top.
            val targetY = targetField?.let { fieldPositions[it] } ?: 0
            // Scroll to the first invalid field, leaving a small margin above it.
            scope.launch {
                // The margin is 40 pixels, clamped at zero: a field at 300 scrolls to 260, and one
                // at 25 scrolls to 0.
                scrollState.animateScrollTo((targetY - 40).coerceAtLeast(0))
            }
            return
        }
        fieldErrors.clear()

        // Keeps only digits after the calling code: code 44 with national number "123 456" gives
        // "+44123456"; a blank national number gives null whatever the code.
        val fullPhone = if (state.phoneNationalNumber.isNotBlank()) {
            "+" + state.phoneCountryCallingCode +
                state.phoneNationalNumber.replace(Regex("[^0-9]"), "")
        } else {
            null
        }
        val data = KybCompanyData(
            companyName = state.companyName.trim(),
            registrationNumber = state.registrationNumber.trim().ifBlank { null },
            countryCode = state.countryCode,
            region = state.region.trim().ifBlank { null },
            incorporationDate = state.incorporationDate.ifBlank { null },
            taxNumber = state.taxNumber.trim().ifBlank { null },
            legalAddress = state.legalAddress.trim().ifBlank { null },
            companyType = state.companyType.trim().ifBlank { null },
            alternativeNames = state.alternativeNames.trim().ifBlank { null },
            natureOfBusiness = state.natureOfBusiness.trim().ifBlank { null },
            registeredCapitalAmount = state.registeredCapitalAmount.trim().toDoubleOrNull(),
            registeredCapitalCurrency = state.registeredCapitalCurrency.ifBlank { null },
            website = state.website.trim().ifBlank { null },
            email = state.email.trim().ifBlank { null },
            phone = fullPhone,
            legalEntityIdentifier = state.legalEntityIdentifier.trim().ifBlank { null },
            locationOfRegistration = state.locationOfRegistration.trim().ifBlank { null },
            controlScheme = state.controlScheme.trim().ifBlank { null },
        )
        scope.launch { coordinator.submitCompany(data) }
    }
}
