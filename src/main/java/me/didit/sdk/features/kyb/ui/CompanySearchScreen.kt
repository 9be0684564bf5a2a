/*
 * Collects the inputs for a company lookup in a KYB flow: a country, a US state when the country
 * is the US, and a company name. Loading and error state are read from the coordinator's flows,
 * and the screen swaps its form for a spinner while a search runs. On first entry a country is
 * chosen for the user from the session, then from geolocation, then from the device locale. The
 * search button's handler gets the state holders themselves, not their current values. The country
 * and state modals are plain flags that live outside the main container.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.UsState
import me.didit.sdk.features.kyb.isUSCountry
import me.didit.sdk.features.kyb.components.UsStateSelectionModal
import me.didit.sdk.features.kyb.components.UsStateSelectorButton
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/**
 * Callers pass the step position for the header; onClose may be null.
 */
@Composable
fun CompanySearchScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Both flows are collected as Compose state, so any change from the coordinator recomposes the
    // screen, for example swapping to the spinner.
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()

    // Available countries
    val acceptedCountries = remember { coordinator.getAcceptedCountries() }
    // With no accepted countries, every ISO alpha-2 code goes through alpha-3 into Country, and
    // codes either step can't map are dropped. Otherwise each accepted code goes through
    // Country.fromAny, and unknown codes are dropped. Both lists are sorted by name. The key is
    // the remembered accepted list, so this is built once per screen instance.
    val availableCountries = remember(acceptedCountries) {
        if (acceptedCountries.isEmpty()) {
            Locale.getISOCountries()
                .mapNotNull { alpha2 ->
                    CountryUtils.alpha2ToAlpha3(alpha2)?.let { Country.from(it) }
                }
                .sortedBy { it.name }
        } else {
            acceptedCountries.mapNotNull { code -> Country.fromAny(code) }.sortedBy { it.name }
        }
    }

    // State
    val companyNameState = remember { mutableStateOf("") }
    // The raw MutableState holders are kept next to the delegated vars because the decoration box
    // and the search handler take the holders.
    var companyName by companyNameState
    val selectedCountryState = remember { mutableStateOf<Country?>(null) }
    var selectedCountry by selectedCountryState
    var showCountryPicker by remember { mutableStateOf(false) }
    val selectedUsStateState = remember { mutableStateOf("") }
    var selectedUsState by selectedUsStateState
    var showStatePicker by remember { mutableStateOf(false) }

    // This is recomputed on every recomposition, so the state selector appears or disappears as
    // soon as the country changes. The !! only runs after the null check.
    val requiresUsState = selectedCountry != null && isUSCountry(selectedCountry!!.alpha2Code)
    var hasInitializedCountry by remember { mutableStateOf(false) }

    // Pre-select country logic
    LaunchedEffect(Unit) {
        // The flag is set before any selection so the pre-selection runs at most once while this
        // remembered state lives. A country the user already picked is never overwritten.
        if (hasInitializedCountry) return@LaunchedEffect
        hasInitializedCountry = true
        if (selectedCountry == null && availableCountries.isNotEmpty()) {
            // Priority 1: session's expected country
            val session = coordinator.getSessionStepData()
            // The expected value is tried first in the form Country.from accepts (it is fed
            // alpha-3 codes above) and then as alpha-2. It is used only if that country is in the
            // offered list. Matching is by code, and the first match ends the effect.
            session?.countryExpected?.let { expected ->
                val country = Country.from(expected) ?: Country.fromAlpha2(expected)
                if (country != null) {
                    availableCountries.find { it.code == country.code }?.let {
                        selectedCountry = it; return@LaunchedEffect
                    }
                }
            }
            // Priority 2: Detected location
            GeolocationManager.detectedCountry.value?.let { detected ->
                Country.fromAlpha2(detected)?.let { country ->
                    availableCountries.find { it.code == country.code }?.let {
                        selectedCountry = it; return@LaunchedEffect
                    }
                }
            }
            // Priority 3: Device locale
            val deviceCountryCode = Locale.getDefault().country.uppercase()
            // The locale's region is compared case-insensitively with each alpha-2 code. For
            // example, a device locale of en_GB picks the country whose alpha-2 code is GB, if it
            // is offered.
            availableCountries.find { it.alpha2Code.uppercase() == deviceCountryCode }?.let {
                selectedCountry = it
            }
        }
    }

    LaunchedEffect(Unit) {
        // Detection starts only if it hasn't been attempted yet, so returning to this screen
        // doesn't repeat it.
        if (!GeolocationManager.detectionAttempted.value) {
            GeolocationManager.detectCountry()
        }
    }

    ScreenContainer(modifier = Modifier
        .fillMaxSize()
        .pointerInput(Unit) {
            // A tap anywhere outside a child that handles taps drops focus and hides the keyboard,
            // because the single-line field gives no other way to dismiss it except Done.
            detectTapGestures(onTap = {
                focusManager.clearFocus()
                keyboardController?.hide()
            })
        }
        .padding(horizontal = DiditDimensions.spacingXL)
    ) {
        FeatureStepsHeader(currentStep = currentStep, totalSteps = totalSteps, onClose = onClose)
        Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        Text(stringResource(R.string.kyb_search_title), color = ThemeManager.primary, style = DiditTypography.title)
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        Text(stringResource(R.string.kyb_search_description), color = ThemeManager.secondary, style = DiditTypography.body)

        // While loading, the form is replaced by the spinner but not reset. The remembered
        // country, state and name come back when loading ends.
        if (isLoading) {
            // Centered searching state
            Column(modifier = Modifier.fillMaxWidth().weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                CircularProgressIndicator(modifier = Modifier.size(40.dp), color = ThemeManager.panel, strokeWidth = 2.5.dp)
                Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
                Text(stringResource(R.string.kyb_search_searching), color = ThemeManager.surface1, style = DiditTypography.body)
            }
        } else {
            // weight(1f) makes the form take the leftover height, which keeps the button and
            // footer at the bottom. The scroll lets the form overflow on small screens.
            Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                Spacer(modifier = Modifier.height(24.dp))

                // Country picker button (opens the country modal)
                Text(
                    text = stringResource(R.string.kyb_search_country_label).uppercase(),
                    color = ThemeManager.surface1,
                    style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Medium),
                    modifier = Modifier.padding(start = 8.dp, bottom = 8.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(ThemeManager.radiusButton))
                        .background(ThemeManager.surface2, RectangleShape)
                        .clickable {
                            // Focus is cleared before the modal opens so the text field doesn't
                            // keep the keyboard up behind it.
                            focusManager.clearFocus()
                            showCountryPicker = true
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (selectedCountry != null) {
                            // The flag view gets the alpha-2 code in lower case and is drawn only
                            // when a country exists.
                            RemoteFlagView(countryCode = selectedCountry!!.alpha2Code.lowercase(), size = 20.dp)
                        }
                        Text(
                            text = selectedCountry?.name ?: stringResource(R.string.kyb_search_select_country),
                            style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
                            color = if (selectedCountry != null) ThemeManager.pillText else ThemeManager.secondary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The arrow is decorative, so it has no content description.
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.padding(start = 12.dp).size(20.dp),
                        tint = ThemeManager.pillText
                    )
                }

                // US State Selector
                if (requiresUsState) {
                    // The state picker section exists only for a US country. Choosing a non-US
                    // country clears the stored state in the modal callback below.
                    Spacer(modifier = Modifier.height(24.dp))
                    Text(
                        text = stringResource(R.string.kyb_search_us_state_label).uppercase(),
                        color = ThemeManager.surface1,
                        style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Medium),
                        modifier = Modifier.padding(start = 8.dp, bottom = 8.dp))
                    UsStateSelectorButton(
                        selectedUsState = selectedUsState,
                        onClick = {
                            focusManager.clearFocus()
                            showStatePicker = true
                        }
                    )
                }

                Spacer(modifier = Modifier.height(24.dp))

                // Company name field
                Text(
                    text = stringResource(R.string.kyb_search_company_name_label).uppercase(),
                    color = ThemeManager.surface1,
                    style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Medium),
                    modifier = Modifier.padding(start = 8.dp, bottom = 8.dp))

                // The name field is editable only when a country is set and, for the US, a state
                // is chosen. When disabled, the text and decoration are drawn at half alpha. Text
                // typed earlier stays in the field while it is disabled.
                val isFieldEnabled =
                    selectedCountry != null && (!requiresUsState || selectedUsState.isNotBlank())
                val alpha = if (isFieldEnabled) 1f else 0.5f

                // The decoration box gets the same alpha and the name state holder, so the
                // placeholder and dimming follow the field.
                BasicTextField(
                    value = companyName,
                    onValueChange = { companyName = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isFieldEnabled,
                    textStyle = DiditTypography.body.copy(color = ThemeManager.pillText.copy(alpha = alpha)),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        keyboardController?.hide()
                        focusManager.clearFocus()
                    }),
                    singleLine = true,
                    cursorBrush = SolidColor(ThemeManager.button1),
                    decorationBox = CompanySearchScreenCompanyNameDecorationBox(alpha, companyNameState)
                )

                // The coordinator's error appears under the name field only outside the loading
                // branch, so it is hidden while a search runs.
                if (errorMessage != null) {
                    Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                    Text(errorMessage!!, color = androidx.compose.ui.graphics.Color(0xFFE53E3E), style = DiditTypography.smallCaption)
                }
            }
        }

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        // Every condition must hold. For example, with the US selected, the name "Acme" and no
        // state chosen, the button stays disabled until a state is picked, even though the name is
        // filled.
        val isButtonEnabled = selectedCountry != null && companyName.isNotBlank() &&
                (!requiresUsState || selectedUsState.isNotBlank()) && !isLoading
        // While loading, the label becomes the searching text and the button is disabled. The
        // handler receives the state holders, not snapshots of their values.
        PrimaryButton(text = if (isLoading) stringResource(R.string.kyb_search_searching) else stringResource(R.string.kyb_search_button), onClick = CompanySearchScreenSearchCompany(
            keyboardController, focusManager, coordinator, scope, selectedCountryState, selectedUsStateState, companyNameState
        ), modifier = Modifier.fillMaxWidth(), enabled = isButtonEnabled)
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        PoweredByView(Modifier.fillMaxWidth())
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
    }

    // Country Picker Modal
    if (showCountryPicker) {
        // Both modals sit after the ScreenContainer so they draw over it. Picking a non-US country
        // clears the US state, so returning to the US needs a new state choice. Picking the US
        // keeps any earlier state. Dismissing only closes the modal.
        CountrySelectionModal(
            countries = availableCountries,
            selectedCountry = selectedCountry,
            preselectedCountry = selectedCountry,
            onCountrySelected = {
                selectedCountry = it
                if (!isUSCountry(it.alpha2Code)) selectedUsState = ""
                showCountryPicker = false
            },
            onDismiss = { showCountryPicker = false },
        )
    }

    // US State Picker Modal
    if (showStatePicker) {
        // Only the state's code is stored, and the selector button above shows it. The selected
        // state is passed in so the modal can mark the current choice.
        UsStateSelectionModal(
            selectedState = selectedUsState,
            onStateSelected = { state: UsState -> selectedUsState = state.code },
            onDismiss = { showStatePicker = false },
        )
    }
}
