/*
 * Handles the manual-entry submit tap. It clears focus, hides the keyboard, clears any coordinator
 * error and validates the current form state. On failure it publishes the field errors and scrolls
 * to the first failing field. On success it builds a KybCompanyData and launches
 * coordinator.submitCompany. fieldErrors is shared with the form and is cleared on both paths.
 * fieldPositions maps field keys to scroll offsets that ManualEntryScreenScrollToFirstError
 * animates to.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.CompanyFormState
import me.didit.sdk.features.kyb.components.firstErrorField
import me.didit.sdk.features.kyb.components.validateCompanyData
import me.didit.sdk.models.kyb.KybCompanyData

/**
 * Validates the manual-entry form and, when it is valid, submits the company data.
 */
internal class ManualEntryScreenValidateAndSubmit(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val coordinator: KybCoordinator,
    private val invalidEmailMsg: String,
    private val fieldErrors: MutableMap<String, String>,
    private val scope: CoroutineScope,
    private val formState: MutableState<CompanyFormState>,
    private val requiredMsgTemplate: String,
    private val fieldPositions: Map<String, Int>,
    private val scrollState: ScrollState,
) : () -> Unit {

    override fun invoke() {
        focusManager.clearFocus()
        keyboardController?.hide()

        coordinator.clearError()

        // requiredMsgTemplate is a format string filled per field label with String.format. For
        // example, "%s is required" with the label Email gives "Email is required".
        val errors = validateCompanyData(
            data = formState.value,
            requiredMsgTemplate = { label -> requiredMsgTemplate.format(label) },
            invalidEmailMsg = invalidEmailMsg,
        )

        if (errors.isNotEmpty()) {
            // The errors are replaced rather than merged, so errors from a previous attempt that
            // have since been fixed disappear.
            fieldErrors.clear()
            fieldErrors.putAll(errors)

            // Scroll to the first field that failed validation.
            val firstErrorKey = errors.firstErrorField()
            // Falls back to offset 0, the top of the form, when there is no first error key or
            // that key has no recorded position.
            val position = firstErrorKey?.let { fieldPositions[it] } ?: 0
            scope.launch(block = ManualEntryScreenScrollToFirstError(scrollState, position))
            return
        }

        // The form is valid, so all previous field errors are dropped before submitting.
        fieldErrors.clear()

        // A phone number is sent only when a national number was entered. Non-digits are stripped
        // and the calling code is prefixed, so code 44 with "20 7946-0000" becomes
        // "+442079460000".
        val fullPhone = if (formState.value.phoneNationalNumber.isNotBlank()) {
            val cc = formState.value.phoneCountryCallingCode
            val digits = formState.value.phoneNationalNumber.replace(Regex("[^0-9]"), "")
            "+$cc$digits"
        } else null

        // Optional text fields are trimmed and sent as null when blank. companyName is trimmed and
        // always sent, and countryCode is sent as is. incorporationDate and the capital currency
        // are not trimmed. A capital amount that does not parse as a Double becomes null; for
        // example, "1,000" gives null.
        val data = KybCompanyData(
            companyName = formState.value.companyName.trim(),
            registrationNumber = formState.value.registrationNumber.trim().ifBlank { null },
            countryCode = formState.value.countryCode,
            region = formState.value.region.trim().ifBlank { null },
            incorporationDate = formState.value.incorporationDate.ifBlank { null },
            taxNumber = formState.value.taxNumber.trim().ifBlank { null },
            legalAddress = formState.value.legalAddress.trim().ifBlank { null },
            companyType = formState.value.companyType.trim().ifBlank { null },
            alternativeNames = formState.value.alternativeNames.trim().ifBlank { null },
            natureOfBusiness = formState.value.natureOfBusiness.trim().ifBlank { null },
            registeredCapitalAmount = formState.value.registeredCapitalAmount.trim().toDoubleOrNull(),
            registeredCapitalCurrency = formState.value.registeredCapitalCurrency.ifBlank { null },
            website = formState.value.website.trim().ifBlank { null },
            email = formState.value.email.trim().ifBlank { null },
            phone = fullPhone,
            legalEntityIdentifier = formState.value.legalEntityIdentifier.trim().ifBlank { null },
            locationOfRegistration = formState.value.locationOfRegistration.trim().ifBlank { null },
            controlScheme = formState.value.controlScheme.trim().ifBlank { null },
        )

        // Submission runs in a coroutine, so the tap handler returns at once.
        scope.launch { coordinator.submitCompany(data) }
    }
}
