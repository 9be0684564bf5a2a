/*
 * Shows the KYB company confirmation form, seeded from the coordinator's KYB check with per-field
 * fallback to the session's company summary, and submits it through a validate-and-submit click
 * handler. The coordinator's check, loading and error flows drive recomposition. One MutableState
 * holder carries the form: the field callbacks write to it and the submit handler reads it. A
 * snapshot map of field errors and a plain map of field positions are shared by CompanyFormFields
 * and the submit handler, which also receives the scroll state. Private helpers reduce the
 * prefilled incorporation date to a leading date and split a prefilled phone into calling code,
 * country and national digits.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.graphics.Color
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.CompanyFormFields
import me.didit.sdk.features.kyb.components.CompanyFormState
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybCompanySummaryRaw
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun CompanyConfirmationScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null
) {
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // collectAsState makes each coordinator flow a state read, so a new check, loading flag or
    // error recomposes the screen.
    val kybCheck by coordinator.kybCheck.collectAsState()
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    // Both values are remembered without keys, so they are read from the coordinator once per
    // composition and not re-read on recomposition.
    val sessionStepData = remember { coordinator.getSessionStepData() }
    val acceptedCountries = remember { coordinator.getAcceptedCountries() }
    // Messages are resolved here because stringResource only works in composition, and the click
    // handler runs outside it.
    val requiredMessage = stringResource(R.string.kyb_validation_required)
    val emailInvalidMessage = stringResource(R.string.kyb_validation_invalid_email)
    val submitFailedTemplate = stringResource(R.string.kyb_submission_failed)

    // The form is seeded from the KYB check, falling back to the session's company summary
    val initialFormState = remember(kybCheck, sessionStepData) {
        val prefilledCompany = kybCheck
        val summaryCompany = sessionStepData?.kybCompany
        val phoneValue = prefilledCompany?.phone ?: summaryCompany?.phone
        val phoneCountryCode = prefilledCompany?.countryCode ?: summaryCompany?.countryCode
        val parsedPhone = parsePhonePrefill(phoneValue, phoneCountryCode)

        // The elvis binds before orEmpty on the summary side only, so a non-null check value wins
        // even when empty. For example, a check companyName of "" with a summary name "Acme"
        // yields "". alternativeNames, legalEntityIdentifier and locationOfRegistration have no
        // summary fallback.
        CompanyFormState(
            companyName = prefilledCompany?.companyName ?: summaryCompany?.companyName.orEmpty(),
            alternativeNames = prefilledCompany?.alternativeNames.orEmpty(),
            registrationNumber = prefilledCompany?.registrationNumber ?: summaryCompany?.registrationNumber.orEmpty(),
            taxNumber = prefilledCompany?.taxNumber ?: summaryCompany?.taxNumber.orEmpty(),
            countryCode = prefilledCompany?.countryCode ?: summaryCompany?.countryCode.orEmpty(),
            region = prefilledCompany?.region ?: summaryCompany?.region.orEmpty(),
            companyType = prefilledCompany?.companyType ?: summaryCompany?.companyType.orEmpty(),
            incorporationDate = resolveIncorporationDate(prefilledCompany, summaryCompany),
            legalEntityIdentifier = prefilledCompany?.legalEntityIdentifier.orEmpty(),
            locationOfRegistration = prefilledCompany?.locationOfRegistration.orEmpty(),
            legalAddress = prefilledCompany?.registeredAddress ?: summaryCompany?.registeredAddress.orEmpty(),
            natureOfBusiness = prefilledCompany?.natureOfBusiness ?: summaryCompany?.natureOfBusiness.orEmpty(),
            website = prefilledCompany?.website ?: summaryCompany?.website.orEmpty(),
            email = prefilledCompany?.email ?: summaryCompany?.email.orEmpty(),
            phoneCountryCallingCode = parsedPhone?.callingCode ?: "1",
            phoneCountryAlpha2Code = parsedPhone?.alpha2Code ?: "US",
            phoneNationalNumber = parsedPhone?.nationalNumber.orEmpty()
        )
    }
    // The holder is remembered without keys, so it keeps the first seeded state and user edits,
    // even if initialFormState is recomputed later.
    val formStateHolder = remember { mutableStateOf(initialFormState) }
    val formState by formStateHolder
    // A snapshot map makes setting or clearing a field's error recompose the fields that read it.
    val errors = remember { SnapshotStateMap<String, String>() }
    // A plain map does not trigger recomposition when it is written, so positions recorded by the
    // fields never cause a redraw.
    val fieldPositions = remember { mutableMapOf<String, Int>() }

    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                detectTapGestures(
                    onTap = CompanyConfirmationScreenDismissKeyboardOnTap(focusManager, keyboard)
                )
            }
            .padding(horizontal = DiditDimensions.spacingXL)
    ) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onClose = onClose
        )
        // The scroll state is created outside the Column so the submit handler, which sits below
        // it, can receive it.
        val scrollState = rememberScrollState()
        // weight(1f) gives the scrolling Column the remaining height, which keeps the button and
        // footer fixed under it.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
            Text(
                text = stringResource(R.string.kyb_confirmation_title),
                color = ThemeManager.primary,
                style = DiditTypography.title
            )
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            Text(
                text = stringResource(R.string.kyb_confirmation_description),
                color = ThemeManager.secondary,
                style = DiditTypography.body
            )
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            CompanyFormFields(
                state = formState,
                onStateChange = remember { CompanyConfirmationScreenUpdateFormState(formStateHolder) },
                errors = errors,
                onClearError = remember { CompanyConfirmationScreenClearFieldError(errors) },
                acceptedCountries = acceptedCountries,
                fieldPositions = fieldPositions
            )

            // errorMessage is a delegated property and cannot be smart-cast, which is why orEmpty
            // is still used inside the branch.
            if (errorMessage != null) {
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                Text(
                    text = String.format(submitFailedTemplate, errorMessage.orEmpty()),
                    color = Color(0xFFE53E3E),
                    style = DiditTypography.smallCaption
                )
            }

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        }
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        // The button is disabled while the coordinator is loading, so a second tap cannot start
        // another submission.
        PrimaryButton(
            text = if (isLoading) stringResource(R.string.kyb_confirmation_confirming) else stringResource(R.string.kyb_confirmation_button),
            onClick = CompanyConfirmationScreenValidateAndSubmit(
                focusManager,
                keyboard,
                coordinator,
                emailInvalidMessage,
                errors,
                scope,
                formStateHolder,
                requiredMessage,
                fieldPositions,
                scrollState
            ),
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        PoweredByView(modifier = Modifier.fillMaxWidth())
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
    }

}

/**
 * Keeps only a leading yyyy-MM-dd: "2015-03-01T00:00:00Z" becomes "2015-03-01", while "01/03/2015"
 * or a blank input becomes "". The digits are not range-checked.
 */
private fun normalizeIncorporationDate(value: String?): String {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isBlank()) return ""
    return Regex("""^(\d{4}-\d{2}-\d{2})""").find(trimmed)?.groupValues?.get(1).orEmpty()
}

/**
 * Needs a "+", one to four digits, then whitespace. For "+44 (123) 456-7890" it returns calling
 * code "44" and national digits "1234567890". "+441234567890" has no separator and returns null. A
 * null result makes the form default to calling code "1", country "US" and an empty number.
 */
private fun parsePhonePrefill(phone: String?, preferredCountryAlpha2: String?): PhonePrefill? {
    val normalized = phone?.trim().orEmpty()
    val regex = Regex("""^\+(\d{1,4})\s+(.+)$""")
    val match = regex.find(normalized) ?: return null
    val callingCode = match.groupValues[1]
    val nationalNumber = match.groupValues[2].replace(Regex("[^0-9]"), "")
    // A number with fewer than four digits left after stripping non-digits is treated as unusable,
    // and no prefill is made.
    if (nationalNumber.length < 4) return null

    return PhonePrefill(
        callingCode,
        resolvePhoneCountryAlpha2Code(callingCode, preferredCountryAlpha2),
        nationalNumber
    )
}

// Prefers the registry date, then the registry data's date, then the company summary's date
private fun resolveIncorporationDate(response: KybCheckResponse?, company: KybCompanySummaryRaw?): String {
    // Each candidate is normalised before it is tested, so a check date with no leading yyyy-MM-dd
    // falls through to the registry date, and then to the summary.
    var date = normalizeIncorporationDate(response?.incorporationDate)
    if (date.isBlank()) {
        val registryDate = normalizeIncorporationDate(response?.registryData?.incorporationDate)
        date = if (registryDate.isBlank()) normalizeIncorporationDate(company?.incorporationDate) else registryDate
    }
    return date
}

/**
 * Several countries can share one calling code, so the company's own country is tried first. A
 * preferred " ca " is trimmed and uppercased to "CA" and kept only if CountryUtils maps CA to
 * exactly the parsed code. The comparison is between digit strings without the "+".
 */
private fun resolvePhoneCountryAlpha2Code(callingCode: String, preferredCountryAlpha2: String?): String {
    val preferredAlpha2 = preferredCountryAlpha2?.trim()?.uppercase().orEmpty()
    return when {
        preferredAlpha2.length == 2 && CountryUtils.alpha2ToCallingCode(preferredAlpha2) == callingCode -> preferredAlpha2
        else -> CountryUtils.callingCodeToAlpha2(callingCode) ?: "US"
    }
}
