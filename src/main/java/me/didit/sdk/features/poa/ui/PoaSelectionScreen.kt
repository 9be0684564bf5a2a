/*
 * Renders the proof-of-address selection screen, where the user picks an issuing country and a
 * document type before continuing. Session step data, read once from DiditSdk, supplies the
 * allowed countries, the documents enabled for each country and the accepted languages. The chosen
 * country and document live in remembered Compose state. Launched effects pick a starting country
 * (session data first, then the detected geolocation, then the first allowed country), start
 * geolocation detection, and re-pick the document whenever the country changes. Continue logs a
 * button event and passes the document and country code to PoaCoordinator, and a compact language
 * line can open a two-column sheet of languages with emoji flags.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.document.components.SelectedCountryView
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.components.PoaDocumentCard
import me.didit.sdk.models.Country
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/**
 * Shown instead of the whole form and footer when no allowed country codes resolve to a Country,
 * so the user has nothing to pick. The caller passes a weight modifier so the message fills the
 * space under the header.
 */
@Composable
private fun PoaNoCountriesErrorView(modifier: Modifier = Modifier) {
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.document_configuration_error),
            style = DiditTypography.title,
            color = ThemeManager.primary,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        Text(
            text = stringResource(R.string.poa_no_countries_configured),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shown only when a country is selected but the allowed-documents data enables no document for it.
 * Continue then stays disabled because selectedDocument is null.
 */
@Composable
private fun PoaNoDocumentsMessage() {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.poa_no_documents_available),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Entry composable for the selection step. currentStep and totalSteps only feed the header, and
 * onClose is forwarded to the header's close action. Selection is committed only through
 * coordinator.didSelectDocument, after both a document and a country are set.
 */
@Composable
fun PoaSelectionScreen(
    coordinator: PoaCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Remembered without a key, so the session data is read once per composition lifetime; later
    // changes to DiditSdk.sessionStepData are not picked up while this screen stays composed.
    val sessionStepData: SessionStepData? = remember { DiditSdk.sessionStepData }
    val poaDocumentsAllowed = sessionStepData?.poaDocumentsAllowed
    val poaLanguagesAllowed = sessionStepData?.poaLanguagesAllowed
    // Each MutableState object is kept next to its delegated var because the click handlers below
    // receive the state object itself, while the body reads and writes through the var.
    val selectedDocumentState = remember { mutableStateOf<POADocumentType?>(null) }
    var selectedDocument by selectedDocumentState
    val selectedCountryState = remember { mutableStateOf<Country?>(null) }
    var selectedCountry by selectedCountryState
    // Records which country came from session data, geolocation or the first-country default, and
    // is passed to the country modal separately from the current selection. A lone country chosen
    // by the single-country rule is not stored here.
    var preselectedCountry by remember { mutableStateOf<Country?>(null) }
    val showCountrySelectorState = remember { mutableStateOf(false) }
    var showCountrySelector by showCountrySelectorState
    val showLanguagesModalState = remember { mutableStateOf(false) }
    var showLanguagesModal by showLanguagesModalState

    // Persist initialization so these only run once
    var hasInitialized by remember { mutableStateOf(false) }

    // Compute available countries from poa_documents_allowed
    val availableCountries =
        remember(poaDocumentsAllowed) {
            // Null or unresolvable allowed data yields an empty list, which switches the screen to
            // the no-countries error view.
            poaDocumentsAllowed?.allowedCountryCodes()
                ?.let { Country.fromAllowedCodes(it) } ?: emptyList()
        }

    // Compute available documents for current country
    val availableDocuments =
        remember(selectedCountry, poaDocumentsAllowed) {
            // The selected Country's code is passed to enabledDocuments as an alpha-3 code. With
            // no country or no allowed data, the list is empty and no cards are drawn.
            val alpha3 = selectedCountry?.code
            if (alpha3 != null && poaDocumentsAllowed != null) {
                poaDocumentsAllowed.enabledDocuments(alpha3)
            } else {
                emptyList()
            }
        }

    // Computed properties
    val needsCountrySelection = availableCountries.size > 1
    // Exactly one country: it is auto-selected and the country row shows no dropdown indicator.
    val isSingleCountry = availableCountries.size == 1
    // Drives the choice between the error view and the full form, including the footer.
    val hasNoCountries = availableCountries.isEmpty()

    // 1. Set country from session data / geolocation (runs once)
    LaunchedEffect(Unit) {
        // Guards against re-running the country pick while the remembered flag stays true, so the
        // user's later choice is not overwritten.
        if (hasInitialized) return@LaunchedEffect
        hasInitialized = true

        // Try country from session data
        val sessionCountry = sessionStepData?.countryExpected ?: sessionStepData?.country
        // The expected country is preferred over the session's country. A match is accepted only
        // if it is in the allowed list; for example, an expected country that is not allowed falls
        // through to geolocation.
        if (sessionCountry != null) {
            val match = Country.from(sessionCountry)
            if (match != null && availableCountries.any { it.code == match.code }) {
                preselectedCountry = match
                selectedCountry = match
            }
        }

        // Try geolocation fallback
        if (selectedCountry == null) {
            // Reads only the value present when this effect runs. Detection started by the next
            // effect is not awaited here, so a result that arrives later does not change the
            // selection.
            GeolocationManager.detectedCountry.value?.let { detected ->
                val match = Country.fromAlpha2(detected)
                if (match != null && availableCountries.any { it.code == match.code }) {
                    preselectedCountry = match
                    selectedCountry = match
                }
            }
        }

        // Auto-select single country
        if (selectedCountry == null && isSingleCountry) {
            // Reached only when neither session data nor geolocation gave an allowed match.
            selectedCountry = availableCountries.firstOrNull()
        }

        // Default to first country if none set
        if (selectedCountry == null && availableCountries.isNotEmpty()) {
            // Final fallback: with two or more allowed countries and no match, the first country
            // in list order is used and also marked as preselected.
            val defaultCountry = availableCountries.first()
            preselectedCountry = defaultCountry
            selectedCountry = defaultCountry
        }
    }

    // 2. Trigger geolocation detection if not yet attempted
    LaunchedEffect(Unit) {
        // Detection is started only once across screens, because the attempted flag is shared
        // state on GeolocationManager.
        if (!GeolocationManager.detectionAttempted.value) {
            GeolocationManager.detectCountry()
        }
    }

    // 3. Auto-select document when available documents change (runs on first load and country change)
    LaunchedEffect(selectedCountry) {
        // Keyed on selectedCountry, so it runs on the first selection and on each country change
        // picked from the modal.
        val currentCountry = selectedCountry
        if (currentCountry == null) {
            selectedDocument = null
            return@LaunchedEffect
        }

        // availableDocuments is remembered with selectedCountry as a key, so in the recomposition
        // that launched this effect it already holds the new country's list.
        val docs = availableDocuments
        // Keeps the current document if the new country still allows it, otherwise takes the
        // first. Example: with the selection on B, the list [A, B] keeps B, while a new country
        // offering [C, D] switches it to C. A single-document list always selects that document,
        // and an empty list clears the selection.
        selectedDocument = if (docs.isNotEmpty()) {
            if (docs.size == 1) {
                docs.first()
            } else if (selectedDocument != null && docs.contains(selectedDocument)) {
                selectedDocument
            } else {
                docs.first()
            }
        } else {
            null
        }
    }

    // Continue handler
    val handleContinue = {
        val currentDoc = selectedDocument
        if (currentDoc != null) {
            // Both values are checked again here, even though the button is disabled when either
            // is null, so the event and the coordinator call never run with a missing value.
            val currentCountry = selectedCountry
            if (currentCountry != null) {
                // The analytics event is sent before the coordinator call, with the document
                // type's value and the country code as metadata.
                EventService.buttonClicked(
                    component = SessionEventComponent.PRIMARY_BUTTON,
                    step = SessionEventStep.POA_SELECT_DOCUMENT_AND_COUNTRY,
                    action = "Continue",
                    metadata =
                        buildMap {
                            put("poa_document_type", currentDoc.value)
                            put("country_code", currentCountry.code)
                        },
                )
                // Passes the country code string rather than the Country object.
                coordinator.didSelectDocument(currentDoc, currentCountry.code)
            }
        }
    }

    ScreenContainer {
        Column(modifier = modifier.fillMaxSize()) {
            FeatureStepsHeader(currentStep, totalSteps, onClose = onClose)

            // Without countries, the scrolling form, both modals and the footer with Continue are
            // all skipped; only the header and the error view remain.
            if (hasNoCountries) {
                PoaNoCountriesErrorView(Modifier.weight(1f))
            } else {
                Column(
                    modifier =
                        Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(DiditDimensions.spacingLG),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
                ) {
                    // Title section
                    PoaTitleSection()

                    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                        // Document cards
                        if (availableDocuments.isNotEmpty()) {
                            Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)) {
                                // Selecting a card replaces the single selected document;
                                // isSelected compares by equality with the current selection.
                                availableDocuments.forEach { type ->
                                    PoaDocumentCard(
                                        documentType = type,
                                        isSelected = selectedDocument == type,
                                        onClick = PoaSelectionScreenSelectDocument(type, selectedDocumentState),
                                    )
                                }
                            }
                        } else if (selectedCountry != null) {
                            // Not shown before a country is set, so the message never flashes
                            // during the first pick.
                            PoaNoDocumentsMessage()
                        }
                        // The age requirement note always sits below the cards or the empty
                        // message, even when no document list is shown.
                        InfoNote(stringResource(R.string.poa_requirement_age), centered = true)
                    }

                    // Country selector
                    selectedCountry?.let { sel ->
                        SelectedCountryView(
                            country = sel,
                            showDropdownIndicator = needsCountrySelection,
                            onClick = PoaSelectionScreenOpenCountrySelector(needsCountrySelection, showCountrySelectorState),
                        )
                    }

                    // Compact languages view
                    if (poaLanguagesAllowed != null && poaLanguagesAllowed.isNotEmpty()) {
                        // Caller checks only that the map is non-empty; when every entry is false,
                        // LanguagesCompactView returns without drawing anything.
                        LanguagesCompactView(
                            languages = poaLanguagesAllowed,
                            onSeeMore = PoaSelectionScreenShowLanguagesModal(showLanguagesModalState),
                        )
                    }
                }

                // Languages Modal
                if (showLanguagesModal && poaLanguagesAllowed != null) {
                    // Shown only while the flag is set; the handler passed as onDismiss receives
                    // the flag's state object.
                    LanguagesModal(
                        languages = poaLanguagesAllowed,
                        onDismiss = PoaSelectionScreenHideLanguagesModal(showLanguagesModalState),
                    )
                }

                // Country selector modal
                if (showCountrySelector) {
                    // Lists all allowed countries, with both the current and the preselected
                    // country, and writes the picked country into selectedCountryState, which
                    // retriggers the document effect.
                    CountrySelectionModal(
                        countries = availableCountries,
                        selectedCountry = selectedCountry,
                        preselectedCountry = preselectedCountry,
                        onCountrySelected = PoaSelectionScreenSelectCountry(selectedCountryState),
                        onDismiss = PoaSelectionScreenHideCountrySelector(showCountrySelectorState),
                    )
                }

                // Footer
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(DiditDimensions.spacingLG),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ButtonSeparator()
                    // Enabled only with both a document and a country, matching the guard in
                    // handleContinue.
                    PrimaryButton(
                        text = stringResource(R.string.common_continue),
                        onClick = handleContinue,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = selectedDocument != null && selectedCountry != null,
                    )
                    PoweredByView()
                }
            }
        }
    }
}

/**
 * Writes straight into the given state object, which recomposes every reader of it on this screen.
 */
internal fun setSelectedDocument(state: MutableState<POADocumentType?>, value: POADocumentType?) {
    state.value = value
}

internal fun setSelectedCountry(state: MutableState<Country?>, value: Country?) {
    state.value = value
}

internal fun setShowCountrySelector(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setShowLanguagesModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Maps a lowercased language code to a two-letter country code for flag display. Lookups lowercase
 * the input first, and any code not found here shows a globe.
 */
private val languageToCountryMap =
    mapOf(
        "en" to "GB",
        "ar" to "SA",
        "bg" to "BG",
        "bn" to "BD",
        "ca" to "ES",
        "sr-ME" to "ME",
        "cs" to "CZ",
        "da" to "DK",
        "de" to "DE",
        "el" to "GR",
        "es" to "ES",
        "et" to "EE",
        "fa" to "IR",
        "fi" to "FI",
        "fr" to "FR",
        "he" to "IL",
        "hi" to "IN",
        "hr" to "HR",
        "hu" to "HU",
        "hy" to "AM",
        "id" to "ID",
        "it" to "IT",
        "ja" to "JP",
        "ka" to "GE",
        "ko" to "KR",
        "lt" to "LT",
        "lv" to "LV",
        "mk" to "MK",
        "ms" to "MY",
        "nl" to "NL",
        "no" to "NO",
        "pl" to "PL",
        "pt" to "PT",
        "pt-br" to "BR",
        "ro" to "RO",
        "ru" to "RU",
        "sk" to "SK",
        "sl" to "SI",
        "so" to "SO",
        "sr" to "RS",
        "sv" to "SE",
        "th" to "TH",
        "tr" to "TR",
        "uk" to "UA",
        "uz" to "UZ",
        "vi" to "VN",
        "zh" to "CN",
        "zh-cn" to "CN",
        "zh-tw" to "TW",
    )

/**
 * Two-letter codes become a pair of Unicode regional indicator symbols, which render as a flag
 * emoji. Any other length returns a globe.
 */
private fun countryCodeToFlag(code: String): String =
    if (code.length == 2) {
        val upperCode = code.uppercase()
        // Each letter is shifted by its offset from 'A' onto the regional indicator range. For
        // "GB", 'G' is 0x47, giving offset 6, and 'B' gives offset 1.
        val codePoint1 = Character.codePointAt(upperCode, 0) - 0x41 + 0x1F1E6
        val codePoint2 = Character.codePointAt(upperCode, 1) - 0x41 + 0x1F1E6
        String(Character.toChars(codePoint1)) + String(Character.toChars(codePoint2))
    } else {
        "🌐"
    }

private fun languageToFlag(languageCode: String): String {
    // The language code is lowercased before lookup, so "EN" and "en" both resolve to the GB flag.
    val countryCode = languageToCountryMap[languageCode.lowercase()] ?: return "🌐"
    return countryCodeToFlag(countryCode)
}

@Composable
private fun PoaTitleSection() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.poa_select_title),
            style = DiditTypography.title,
            color = ThemeManager.primary,
        )
        Text(
            text = stringResource(R.string.poa_select_subtitle),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
        )
    }
}

/**
 * Info icon followed by caption text, both in the surface1 color. With centered set, the pair is
 * centered in the row instead of starting at the left edge.
 */
@Composable
fun InfoNote(
    text: String,
    modifier: Modifier = Modifier,
    centered: Boolean = false,
) {
    // The icon is aligned to the top so that it stays beside the first line when the text wraps.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(vertical = DiditDimensions.spacingXS),
        horizontalArrangement = if (centered) Arrangement.Center else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ThemeManager.surface1,
        )
        Spacer(modifier = Modifier.width(DiditDimensions.spacingXS))
        Text(
            text = text,
            style = DiditTypography.caption,
            color = ThemeManager.surface1,
        )
    }
}

@Composable
private fun LanguagesCompactView(
    languages: Map<String, Boolean>,
    onSeeMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Locale is remembered once, so display names stay in the locale active when this view first
    // composed.
    val locale = remember { DiditSdk.sdkLocale }

    val displayLanguages =
        remember(languages) {
            // Only languages marked true are kept, sorted by code rather than by display name.
            // Example: true entries fr, de and en give the order de, en, fr before they are turned
            // into names.
            languages.filter { it.value }.keys.sorted().map { code ->
                // Falls back to the raw code when no distinct display name exists
                Locale(code.lowercase())
                    .getDisplayLanguage(locale)
                    .takeIf { it.isNotEmpty() && it != code }
                    ?.replaceFirstChar { it.uppercase() }
                    ?: code
            }
        }

    // Draws nothing when every language is disabled, even though the caller saw a non-empty map.
    if (displayLanguages.isEmpty()) return

    // Up to three names are joined in full. Four or more show the first three followed by ",..."
    // and the see-all link; for example, five names show three plus the link.
    val languagesText =
        if (displayLanguages.size <= 3) {
            displayLanguages.joinToString(", ")
        } else {
            displayLanguages.take(3).joinToString(", ") + ",..."
        }

    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(vertical = DiditDimensions.spacingXS),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_globe),
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = ThemeManager.surface1,
        )
        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
        Text(
            text = "${stringResource(R.string.common_language_label)} $languagesText",
            style = DiditTypography.caption,
            color = ThemeManager.surface1,
            maxLines = 1,
        )

        // The see-all link appears only when names were cut off, so with three or fewer languages
        // the modal cannot be opened from here.
        if (displayLanguages.size > 3) {
            Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
            Text(
                text = stringResource(R.string.poa_see_all_languages),
                style = DiditTypography.caption.copy(textDecoration = TextDecoration.Underline),
                color = ThemeManager.surface1,
                modifier = Modifier.clickable(onClick = onSeeMore),
            )
        }
    }
}

@Composable
private fun LanguagesModal(
    languages: Map<String, Boolean>,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Uses the same filter, sort and display-name fallback as the compact view, so both list the
    // same languages in the same order.
    val locale = remember { DiditSdk.sdkLocale }

    // Each entry holds the language code, its display name and its flag
    val availableLanguages =
        remember(languages) {
            languages.filter { it.value }.keys.sorted().map { code ->
                val displayName =
                    Locale(code.lowercase())
                        .getDisplayLanguage(locale)
                        .takeIf { it.isNotEmpty() && it != code }
                        ?.replaceFirstChar { it.uppercase() }
                        ?: code

                // The code is kept in the triple but unused when rendering; only the name and flag
                // are shown.
                Triple(code, displayName, languageToFlag(code))
            }
        }

    val columns = 2
    // Splits the languages into rows of two. For example, five languages give rows of 2, 2 and 1.
    val rows = availableLanguages.chunked(columns)

    SdkBottomSheet(
        onDismiss = onDismiss,
        modifier = modifier,
        containerColor = ThemeManager.background,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = DiditDimensions.spacingXL),
        ) {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = DiditDimensions.spacingMD),
            ) {
                Text(
                    text = stringResource(R.string.poa_accepted_languages),
                    modifier = Modifier.align(Alignment.Center),
                    style = DiditTypography.headline,
                    color = ThemeManager.primary,
                )
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = DiditDimensions.spacingLG)
                            .size(30.dp)
                            .clip(RoundedCornerShape(ThemeManager.radiusButton))
                            .background(ThemeManager.surface2)
                            .clickable(onClick = LanguagesModalDismiss(onDismiss)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = ThemeManager.surface1,
                    )
                }
            }

            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = DiditDimensions.spacingLG)
                        .padding(top = DiditDimensions.spacingMD),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            ) {
                rows.forEach { rowItems ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    ) {
                        // Every item gets an equal weight, so the two items in a row each take
                        // half the width.
                        rowItems.forEach { (_, name, flag) ->
                            Row(
                                modifier = Modifier.weight(1f),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = flag,
                                    fontSize = 23.sp,
                                )
                                Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
                                Text(
                                    text = name,
                                    style = DiditTypography.body,
                                    color = ThemeManager.primary,
                                    maxLines = 1,
                                )
                            }
                        }
                        // Pads a short final row with an empty weighted spacer so its single item
                        // stays at half width instead of stretching across the row.
                        if (rowItems.size < columns) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}
