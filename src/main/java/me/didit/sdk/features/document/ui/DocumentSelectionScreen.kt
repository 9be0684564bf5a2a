/*
 * Shows the identity document selection step, where the user picks an issuing country and a
 * document type from those the session allows, then hands both to the document coordinator. The
 * allowed countries come from the session data, and the documents listed depend on the selected
 * country. A one-time effect picks a starting country, and a second effect keyed on the country
 * picks a matching document. Continue logs a button event and calls the coordinator with the
 * chosen document and the country code. If the session allows no countries, an error view replaces
 * the content and the button.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.document.components.DocumentSelectorCard
import me.didit.sdk.features.document.components.SelectedCountryView
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun DocumentSelectionScreen(
    coordinator: DocumentCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The session data is read once and kept by remember, so later changes to
    // DiditSdk.sessionStepData do not reach this screen while it stays composed.
    val sessionData = remember { DiditSdk.sessionStepData }
    val documentsAllowed = sessionData?.documentsAllowed

    // The country, document and modal flags are kept as MutableState objects so the selection
    // handlers below can take the holders themselves rather than the current values.
    val selectedDocumentState = remember { mutableStateOf<DocumentType?>(null) }
    var selectedDocument by selectedDocumentState
    val selectedCountryState = remember { mutableStateOf<Country?>(null) }
    var selectedCountry by selectedCountryState
    var preselectedCountry by remember { mutableStateOf<Country?>(null) }
    var hasInitialized by remember { mutableStateOf(false) }
    val showCountrySelectorState = remember { mutableStateOf(false) }
    var showCountrySelector by showCountrySelectorState

    // Computed available items
    val availableCountries = remember(documentsAllowed) {
        // A null documentsAllowed, or null allowed codes, gives an empty list, which makes
        // hasNoCountries true and shows the error view.
        documentsAllowed?.allowedCountryCodes()?.let { Country.fromAllowedCodes(it) } ?: emptyList()
    }

    // Recomputed whenever the selected country changes, so the auto-select effect below always
    // sees the document list for the new country; a missing country, missing config or null
    // country code gives an empty list.
    val availableDocuments = remember(selectedCountry, documentsAllowed) {
        val country = selectedCountry
        if (country != null && documentsAllowed != null) {
            country.code?.let { documentsAllowed.enabledDocuments(it) } ?: emptyList()
        } else emptyList()
    }

    // With more than one country, the country view shows a dropdown indicator and its click
    // handler is built with this flag; with one country there is nothing to switch to.
    val needsCountrySelection = availableCountries.size > 1
    val isSingleCountry = availableCountries.size == 1
    val hasNoCountries = availableCountries.isEmpty()

    // Derive button title from image capture methods allowed
    val imageCaptureMethods = sessionData?.imageCaptureMethodsAllowed ?: listOf(ImageCaptureMethod.CAMERA_SCAN)
    // The when compares whole lists by equality, so only a list holding exactly CAMERA_SCAN gets
    // the take-photo title; two entries, or any other single method, give the generic continue
    // title.
    val buttonTitle = when (imageCaptureMethods) {
        listOf(ImageCaptureMethod.CAMERA_SCAN) -> stringResource(R.string.document_take_photo_front)
        else -> stringResource(R.string.common_continue)
    }

    // Initialize country selection
    LaunchedEffect(Unit) {
        // The flag is set before any selection, so the priority chain runs at most once for as
        // long as this state is remembered.
        if (hasInitialized) return@LaunchedEffect
        hasInitialized = true

        // Priority 1: expected country from the session
        val apiCountry = sessionData?.countryExpected ?: sessionData?.country
        if (apiCountry != null) {
            val country = Country.from(apiCountry)
            if (country != null && availableCountries.any { it.code == country.code }) {
                preselectedCountry = country
                selectedCountry = country
            }
        }

        // Priority 2: IP geolocation detection
        if (selectedCountry == null) {
            // This reads the detected value present when the effect runs; a detection that
            // finishes later does not change the selection in this effect.
            val detected = GeolocationManager.detectedCountry.value
            if (detected != null) {
                val country = Country.fromAlpha2(detected)
                if (country != null && availableCountries.any { it.code == country.code }) {
                    preselectedCountry = country
                    selectedCountry = country
                }
            }
        }

        // Priority 3: Single country auto-select
        if (selectedCountry == null && isSingleCountry) {
            // A single allowed country is selected without setting preselectedCountry, unlike the
            // other priorities.
            selectedCountry = availableCountries.first()
        }

        // Fallback: pre-select first available
        if (selectedCountry == null && availableCountries.isNotEmpty()) {
            // Reached only with two or more countries and no session or geolocation match, so the
            // first allowed country becomes both the selected and the highlighted one in the
            // modal.
            val fallback = availableCountries.first()
            preselectedCountry = fallback
            selectedCountry = fallback
        }
    }

    // Trigger IP geolocation detection
    LaunchedEffect(Unit) {
        // Detection is started only if it was never attempted, so reopening this screen does not
        // repeat the lookup.
        if (!GeolocationManager.detectionAttempted.value) {
            GeolocationManager.detectCountry()
        }
    }

    // Auto-select document when country changes
    LaunchedEffect(selectedCountry) {
        // Clearing the document when no country is set keeps the continue button disabled.
        if (selectedCountry == null) {
            selectedDocument = null
            return@LaunchedEffect
        }

        val docs = availableDocuments
        if (docs.isEmpty()) {
            selectedDocument = null
        } else if (docs.size == 1) {
            selectedDocument = docs.first()
        } else if (selectedDocument == null || !docs.contains(selectedDocument)) {
            selectedDocument = docs.first()
        }
    }

    // Nothing happens while no document is selected; the event is sent before the coordinator
    // call, and country_code is left out of the metadata when the country has no code.
    val onContinue: () -> Unit = {
        selectedDocument?.let { doc ->
            EventService.buttonClicked(
                component = SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.DOCUMENT_SELECT_DOCUMENT_AND_COUNTRY,
                action = buttonTitle,
                metadata = buildMap {
                    put("document_type", doc.apiString)
                    selectedCountry?.code?.let { put("country_code", it) }
                },
            )
            // The country code may be null here if the selected country has no code.
            coordinator.didSelectDocument(doc, selectedCountry?.code)
        }
    }

    ScreenContainer(
        content = {
            Column(modifier = modifier.fillMaxSize()) {
                // The feature index is zero-based, so index 0 of 3 features shows step 1 of 3.
                FeatureStepsHeader(
                    currentStep = currentFeatureIndex + 1,
                    totalSteps = totalFeatures,
                    onClose = onClose,
                )

                // With no countries, neither the content nor the bottom section is shown, so there
                // is no continue button.
                if (hasNoCountries) {
                    NoCountriesErrorView(modifier = Modifier.weight(1f))
                } else {
                    // The weight lets this column take the space left above the bottom section and
                    // scroll inside it, keeping the button pinned to the bottom.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(DiditDimensions.spacingLG),
                        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
                    ) {
                        // Title section
                        TitleSection()

                        // Document cards
                        if (availableDocuments.isNotEmpty()) {
                            // The selection handler is built from the document state holder, not
                            // from the current value.
                            DocumentCards(
                                documents = availableDocuments,
                                selectedDocument = selectedDocument,
                                countryCode = selectedCountry?.code,
                                onDocumentSelected = DocumentSelectionScreenSelectDocument(selectedDocumentState),
                            )
                        } else if (selectedCountry != null) {
                            // The empty message appears only once a country is chosen; with no
                            // country, nothing is shown in this place.
                            NoDocumentsMessage()
                        }

                        // Selected country view
                        if (selectedCountry != null) {
                            SelectedCountryView(
                                country = selectedCountry,
                                showDropdownIndicator = needsCountrySelection,
                                onClick = DocumentSelectionScreenOpenCountrySelector(needsCountrySelection, showCountrySelectorState),
                            )
                        }
                    }

                    // Country selection modal
                    if (showCountrySelector) {
                        // The modal gets the preselected country as well as the current one, so it
                        // can mark the country picked by the session, geolocation or fallback.
                        CountrySelectionModal(
                            countries = availableCountries,
                            selectedCountry = selectedCountry,
                            preselectedCountry = preselectedCountry,
                            onCountrySelected = DocumentSelectionScreenSelectCountry(selectedCountryState),
                            onDismiss = DocumentSelectionScreenCloseCountrySelector(showCountrySelectorState),
                        )
                    }

                    // Bottom section
                    BottomSection(
                        buttonTitle = buttonTitle,
                        isEnabled = selectedDocument != null && selectedCountry != null,
                        onContinue = onContinue,
                    )
                }
            }
        }
    )
}

@Composable
private fun TitleSection() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
    ) {
        Text(
            text = stringResource(R.string.document_select_title),
            color = ThemeManager.primary,
            style = DiditTypography.title,
        )
        Text(
            text = stringResource(R.string.document_select_subtitle),
            color = ThemeManager.secondary,
            style = DiditTypography.body,
        )
    }
}

@Composable
private fun DocumentCards(
    documents: List<DocumentType>,
    selectedDocument: DocumentType?,
    countryCode: String?,
    onDocumentSelected: (DocumentType) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        // Cards are compared to the selection by equality, so at most one card is marked for a
        // given selected value.
        documents.forEach { doc ->
            DocumentSelectorCard(
                documentType = doc,
                isSelected = selectedDocument == doc,
                countryCode = countryCode,
                onClick = { onDocumentSelected(doc) },
            )
        }
    }
}

@Composable
private fun NoDocumentsMessage() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.document_no_documents),
            color = ThemeManager.secondary,
            style = DiditTypography.body,
        )
    }
}

@Composable
private fun BottomSection(
    buttonTitle: String,
    isEnabled: Boolean,
    onContinue: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ButtonSeparator()

        // Security message
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the text next to it carries the meaning.
            Icon(
                painter = painterResource(R.drawable.security_safe),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = ThemeManager.surface1,
            )
            Spacer(modifier = Modifier.width(DiditDimensions.spacingXS))
            Text(
                text = stringResource(R.string.document_info_protection),
                color = ThemeManager.surface1,
                style = DiditTypography.caption,
            )
        }

        PrimaryButton(
            text = buttonTitle,
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
            enabled = isEnabled,
        )

        PoweredByView()
    }
}

@Composable
private fun NoCountriesErrorView(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.document_configuration_error),
            color = ThemeManager.primary,
            style = DiditTypography.title,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        Text(
            text = stringResource(R.string.document_no_countries),
            color = ThemeManager.secondary,
            style = DiditTypography.body,
        )
    }
}
