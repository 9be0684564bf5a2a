/*
 * Renders an editable company form as a column of labelled fields and validates it. The fields are
 * bound to an immutable CompanyFormState. The caller owns both the state and the error map. Every
 * edit goes through onFieldChange, which clears that field's error key and then passes a copied
 * state to onStateChange. Each field block records its y position under its key, so after
 * validateCompanyData the host can scroll to the field that firstErrorField returns. Country,
 * phone country, US state and incorporation date are chosen in pickers opened by local show flags.
 * The region control switches between a state picker and free text, depending on whether the
 * country is the US.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.kyb.US_STATES
import me.didit.sdk.features.kyb.isUSCountry
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** The form's fields in display order; validation errors and scroll targets use these keys. */
private val FIELD_ORDER = listOf(
    "companyName", "alternativeNames", "registrationNumber", "taxNumber", "countryCode", "region",
    "companyType", "incorporationDate", "legalEntityIdentifier", "locationOfRegistration", "legalAddress",
    "natureOfBusiness", "registeredCapitalAmount", "registeredCapitalCurrency", "website", "email", "phone",
    "controlScheme",
)

private val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/**
 * The company form shared by the confirmation screen (prefilled from the registry) and the manual entry
 * screen ([fullMode]: the country can be chosen too). Each field clears its error when edited and reports
 * its position in [fieldPositions], so the screen can scroll to the first invalid one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompanyFormFields(
    state: CompanyFormState,
    onStateChange: (CompanyFormState) -> Unit,
    errors: SnapshotStateMap<String, String>,
    onClearError: (String) -> Unit = CompanyFormFieldsNoOpClearError,
    fullMode: Boolean = false,
    acceptedCountries: List<String> = emptyList(),
    fieldPositions: MutableMap<String, Int> = mutableMapOf(),
) {
    // These flags live only in this composable. They survive recomposition but are reset when it
    // leaves composition.
    val showCountryPicker = remember { mutableStateOf(false) }
    val showPhoneCountryPicker = remember { mutableStateOf(false) }
    val showStatePicker = remember { mutableStateOf(false) }
    val showDatePicker = remember { mutableStateOf(false) }
    // When this doesn't resolve to a country, the country box shows the raw stored code as text,
    // or a placeholder if the code is blank.
    val country = Country.fromAny(state.countryCode)
    val allCountries = remember {
        // Built once: every ISO region code that Country.fromAlpha2 recognises, sorted by name.
        // The phone picker always uses this full list.
        Locale.getISOCountries().mapNotNull { Country.fromAlpha2(it) }.sortedBy { it.name }
    }
    // Recomputed only when acceptedCountries changes. An empty list means no restriction.
    // Otherwise, codes that fromAny can't resolve are dropped and the rest are sorted by name.
    val countryOptions = remember(acceptedCountries) {
        if (acceptedCountries.isEmpty()) allCountries
        else acceptedCountries.mapNotNull { Country.fromAny(it) }.sortedBy { it.name }
    }

    // The fields appear in the same order as FIELD_ORDER, so the first field shown with an error
    // is also the one firstErrorField picks.
    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG)) {
        // Each field uses its key string for its error lookup, its recorded position and the error
        // cleared on edit. Required fields get " *" in their label.
        FormTextField(stringResource(R.string.kyb_field_company_name), "companyName", state.companyName, errors, fieldPositions,
            ComposableSingletonsCompanyFormFields.lambda_1, required = true) {
            // The update receives the state from this composition plus the new text. It runs
            // inside onFieldChange only after the error has been cleared.
            onFieldChange(onClearError, onStateChange, "companyName", CompanyFormFieldsUpdateCompanyName(state, it))
        }
        FormTextField(stringResource(R.string.kyb_field_alternative_names), "alternativeNames", state.alternativeNames, errors,
            fieldPositions, ComposableSingletonsCompanyFormFields.lambda_2) {
            onFieldChange(onClearError, onStateChange, "alternativeNames", CompanyFormFieldsUpdateAlternativeNames(state, it))
        }
        FormTextField(stringResource(R.string.kyb_field_registration_number), "registrationNumber", state.registrationNumber, errors,
            fieldPositions, ComposableSingletonsCompanyFormFields.lambda_3, required = true) {
            onFieldChange(onClearError, onStateChange, "registrationNumber", CompanyFormFieldsUpdateRegistrationNumber(state, it))
        }
        FormTextField(stringResource(R.string.kyb_field_tax_number), "taxNumber", state.taxNumber, errors, fieldPositions,
            ComposableSingletonsCompanyFormFields.lambda_4) {
            onFieldChange(onClearError, onStateChange, "taxNumber", CompanyFormFieldsUpdateTaxNumber(state, it))
        }

        // Country: chosen among the accepted countries in full mode, fixed by the registry otherwise
        FieldBlock(stringResource(R.string.kyb_field_country), "countryCode", errors, fieldPositions, required = true) {
            // Outside full mode the box is dimmed, ignores taps and has no arrow, so the
            // registry's country can't be changed.
            PickerBox(enabled = fullMode, onClick = { showCountryPicker.value = true }) {
                if (country != null) {
                    // Flags are looked up by the lowercase alpha-2 code, for example "DE" becomes
                    // "de".
                    RemoteFlagView(countryCode = country.alpha2Code.lowercase(), size = 20.dp)
                    Spacer(modifier = Modifier.width(12.dp))
                }
                // An unresolved but non-blank code is shown as typed, in the secondary colour. The
                // placeholder appears only when the code is blank.
                Text(
                    text = country?.name ?: state.countryCode.ifBlank { stringResource(R.string.kyb_search_select_country) },
                    style = DiditTypography.body,
                    color = if (country != null) ThemeManager.pillText else ThemeManager.secondary,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Region: a US state picker for US companies, free text elsewhere
        if (isUSCountry(country?.alpha2Code ?: state.countryCode)) {
            // The US check uses the resolved alpha-2 when there is one, else the raw code. So "us"
            // and "USA" also bring up the state picker.
            FieldBlock(stringResource(R.string.kyb_field_region), "region", errors, fieldPositions, required = true) {
                PickerBox(enabled = true, onClick = { showStatePicker.value = true }) {
                    // Shows the state whose code matches region, ignoring case, so "ca" shows
                    // California. A blank or unknown region shows the placeholder.
                    Text(
                        text = US_STATES.firstOrNull { it.code.equals(state.region, ignoreCase = true) }?.name
                            ?: stringResource(R.string.kyb_field_region_placeholder),
                        style = DiditTypography.body,
                        color = ThemeManager.pillText,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        } else {
            FormTextField(stringResource(R.string.kyb_field_region), "region", state.region, errors, fieldPositions,
                { Text(stringResource(R.string.kyb_field_region_placeholder)) }) {
                // Free-text regions are stored exactly as typed, with no trimming or case change.
                onFieldChange(onClearError, onStateChange, "region") { state.copy(region = it) }
            }
        }

        FormTextField(stringResource(R.string.kyb_field_company_type), "companyType", state.companyType, errors, fieldPositions,
            ComposableSingletonsCompanyFormFields.lambda_5) {
            onFieldChange(onClearError, onStateChange, "companyType") { state.copy(companyType = it) }
        }

        // Incorporation date, picked in a date picker and kept as yyyy-MM-dd
        FieldBlock(stringResource(R.string.kyb_field_incorporation_date), "incorporationDate", errors, fieldPositions) {
            // The box opens the date picker through setShowDatePicker. It shows the stored
            // yyyy-MM-dd string as is, or a placeholder in the secondary colour when blank.
            PickerBox(enabled = true, onClick = { setShowDatePicker(showDatePicker, true) }, icon = Icons.Default.DateRange) {
                Text(
                    text = state.incorporationDate.ifBlank { stringResource(R.string.kyb_field_incorporation_date_placeholder) },
                    style = DiditTypography.body,
                    color = if (state.incorporationDate.isNotBlank()) ThemeManager.pillText else ThemeManager.secondary,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        FormTextField(stringResource(R.string.kyb_field_legal_entity_identifier), "legalEntityIdentifier", state.legalEntityIdentifier,
            errors, fieldPositions, ComposableSingletonsCompanyFormFields.lambda_6) {
            onFieldChange(onClearError, onStateChange, "legalEntityIdentifier") { state.copy(legalEntityIdentifier = it) }
        }
        FormTextField(stringResource(R.string.kyb_field_location_of_registration), "locationOfRegistration", state.locationOfRegistration,
            errors, fieldPositions, ComposableSingletonsCompanyFormFields.lambda_7) {
            onFieldChange(onClearError, onStateChange, "locationOfRegistration") { state.copy(locationOfRegistration = it) }
        }
        FormTextField(stringResource(R.string.kyb_field_legal_address), "legalAddress", state.legalAddress, errors, fieldPositions,
            ComposableSingletonsCompanyFormFields.lambda_8) {
            onFieldChange(onClearError, onStateChange, "legalAddress", CompanyFormFieldsUpdateLegalAddress(state, it))
        }
        FormTextField(stringResource(R.string.kyb_field_nature_of_business), "natureOfBusiness", state.natureOfBusiness, errors,
            fieldPositions, ComposableSingletonsCompanyFormFields.lambda_9) {
            onFieldChange(onClearError, onStateChange, "natureOfBusiness", CompanyFormFieldsUpdateNatureOfBusiness(state, it))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
            Column(modifier = Modifier.weight(2f)) {
                // Amount and currency share one row at a 2:1 width ratio. The amount gets a
                // decimal keyboard but is stored as typed, with no numeric check here.
                FormTextField(stringResource(R.string.kyb_field_capital_amount), "registeredCapitalAmount", state.registeredCapitalAmount,
                    errors, fieldPositions, ComposableSingletonsCompanyFormFields.lambda_10, keyboardType = KeyboardType.Decimal) {
                    onFieldChange(onClearError, onStateChange, "registeredCapitalAmount") { state.copy(registeredCapitalAmount = it) }
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                FormTextField(stringResource(R.string.kyb_field_capital_currency), "registeredCapitalCurrency", state.registeredCapitalCurrency,
                    errors, fieldPositions, { Text(stringResource(R.string.kyb_field_capital_currency_placeholder)) }) {
                    onFieldChange(onClearError, onStateChange, "registeredCapitalCurrency") {
                        // Currency is upper-cased and cut to three characters, so typing "eurx"
                        // stores "EUR". Locale.ROOT avoids locale-specific casing such as the
                        // Turkish dotless i.
                        state.copy(registeredCapitalCurrency = it.uppercase(Locale.ROOT).take(3))
                    }
                }
            }
        }
        FormTextField(stringResource(R.string.kyb_field_website), "website", state.website, errors, fieldPositions,
            ComposableSingletonsCompanyFormFields.lambda_11, keyboardType = KeyboardType.Uri) {
            // The keyboard type only changes the soft keyboard. Website text is never checked, and
            // email is checked only later in validateCompanyData.
            onFieldChange(onClearError, onStateChange, "website", CompanyFormFieldsUpdateWebsite(state, it))
        }
        FormTextField(stringResource(R.string.kyb_field_email), "email", state.email, errors, fieldPositions,
            ComposableSingletonsCompanyFormFields.lambda_12, keyboardType = KeyboardType.Email) {
            onFieldChange(onClearError, onStateChange, "email", CompanyFormFieldsUpdateEmail(state, it))
        }

        // Phone: calling code (with its country) and national number
        FieldBlock(stringResource(R.string.kyb_field_phone), "phone", errors, fieldPositions) {
            Row(horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM), verticalAlignment = Alignment.CenterVertically) {
                // The calling-code chip opens the phone country picker. It shows the flag of the
                // stored phone alpha-2 and the stored code with "+" added, so "34" shows as "+34".
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(ThemeManager.radiusButton))
                        .background(ThemeManager.surface2)
                        .clickable { showPhoneCountryPicker.value = true }
                        .padding(horizontal = 12.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RemoteFlagView(countryCode = state.phoneCountryAlpha2Code.lowercase(), size = 18.dp)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("+${state.phoneCountryCallingCode}", style = DiditTypography.body, color = ThemeManager.pillText)
                }
                // The national number field is built here rather than through FormTextField
                // because it shares a row with the chip. It uses the same "phone" error key.
                OutlinedTextField(
                    value = state.phoneNationalNumber,
                    onValueChange = {
                        onFieldChange(onClearError, onStateChange, "phone", CompanyFormFieldsUpdatePhoneNationalNumber(state, it))
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = ComposableSingletonsCompanyFormFields.lambda_13,
                    isError = errors.containsKey("phone"),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    shape = RoundedCornerShape(ThemeManager.radiusButton),
                    colors = fieldColors(),
                )
            }
        }

        FormTextField(stringResource(R.string.kyb_field_control_scheme), "controlScheme", state.controlScheme, errors, fieldPositions,
            ComposableSingletonsCompanyFormFields.lambda_14) {
            onFieldChange(onClearError, onStateChange, "controlScheme") { state.copy(controlScheme = it) }
        }
    }

    // The pickers sit outside the column and are composed only while their flag is true.
    if (showCountryPicker.value) {
        // Offers only the accepted countries. Picking one stores its alpha-2 code under
        // countryCode, clears that field's error and closes the modal.
        CountrySelectionModal(
            countries = countryOptions,
            selectedCountry = country,
            preselectedCountry = country,
            onCountrySelected = {
                onFieldChange(onClearError, onStateChange, "countryCode", CompanyFormFieldsUpdateCountryCode(state, it.alpha2Code))
                showCountryPicker.value = false
            },
            onDismiss = { showCountryPicker.value = false },
        )
    }
    if (showPhoneCountryPicker.value) {
        // The phone country is resolved separately from the company country, and the list is never
        // filtered by acceptedCountries.
        val phoneCountry = Country.fromAlpha2(state.phoneCountryAlpha2Code)
        CountrySelectionModal(
            countries = allCountries,
            selectedCountry = phoneCountry,
            preselectedCountry = phoneCountry,
            onCountrySelected = {
                val callingCode = CountryUtils.alpha2ToCallingCode(it.alpha2Code)
                if (callingCode != null) {
                    // If a country has no known calling code, nothing changes but the picker still
                    // closes. Otherwise the alpha-2 and the calling code are stored together, and
                    // the code loses its "+", so "+1" is stored as "1".
                    onFieldChange(onClearError, onStateChange, "phone") {
                        state.copy(phoneCountryAlpha2Code = it.alpha2Code, phoneCountryCallingCode = callingCode.removePrefix("+"))
                    }
                }
                showPhoneCountryPicker.value = false
            },
            onDismiss = { showPhoneCountryPicker.value = false },
        )
    }
    // Preselects the current region code. A pick is applied under the "region" key, which clears
    // that field's error.
    if (showStatePicker.value) {
        UsStateSelectionModal(
            selectedState = state.region,
            onStateSelected = { onFieldChange(onClearError, onStateChange, "region", CompanyFormFieldsUpdateRegion(state, it)) },
            onDismiss = { showStatePicker.value = false },
        )
    }
    if (showDatePicker.value) {
        // The picker state is remembered inside this branch. So each time the dialog opens it
        // starts with no date selected.
        val datePickerState = rememberDatePickerState()
        // DatePicker reports the chosen day as UTC midnight in milliseconds, so formatting in UTC
        // keeps the same day. Formatting in a zone west of UTC would show the day before, for
        // example the 1st at 00:00 UTC becomes the 28th or 29th of the previous month in UTC−5.
        val dateFormat = remember {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        }
        // Dismissing the dialog and the Cancel button only close it. The confirm handler gets the
        // picker state, the formatter, the form state and both callbacks, so it can write the
        // chosen date.
        DatePickerDialog(
            onDismissRequest = CompanyFormFieldsCloseDatePicker(showDatePicker),
            confirmButton = {
                TextButton(
                    onClick = CompanyFormFieldsConfirmIncorporationDate(
                        datePickerState, dateFormat, state, onClearError, onStateChange, showDatePicker,
                    ),
                    content = ComposableSingletonsCompanyFormFields.lambda_15,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = CompanyFormFieldsCloseDatePicker(showDatePicker),
                    content = ComposableSingletonsCompanyFormFields.lambda_16,
                )
            },
        ) {
            // The picker's selection is kept only in datePickerState until the confirm button is
            // pressed.
            DatePicker(state = datePickerState)
        }
    }
}

/**
 * Checks the form: the company name, registration number and country are required, and the state
 * (region) for US companies; an email, when given, must look like one. Returns field key to message.
 */
fun validateCompanyData(
    data: CompanyFormState,
    requiredMsgTemplate: (String) -> String,
    invalidEmailMsg: String,
): Map<String, String> {
    // The map keeps insertion order, which here follows form order. firstErrorField still orders
    // by FIELD_ORDER.
    val errors = linkedMapOf<String, String>()
    // Each message comes from the template with a fixed English field name, for example
    // requiredMsgTemplate("Country").
    if (data.companyName.isBlank()) errors["companyName"] = requiredMsgTemplate("Company name")
    if (data.registrationNumber.isBlank()) errors["registrationNumber"] = requiredMsgTemplate("Registration number")
    if (data.countryCode.isBlank()) errors["countryCode"] = requiredMsgTemplate("Country")
    // The state is required only for US codes, judged on the raw countryCode. For example, "usa"
    // with a blank region fails.
    if (isUSCountry(data.countryCode) && data.region.isBlank()) errors["region"] = requiredMsgTemplate("State")
    // Email is optional, so a blank or whitespace-only value passes. Otherwise the trimmed value
    // must match EMAIL_REGEX; the stored value keeps its spaces.
    val email = data.email.trim()
    if (email.isNotEmpty() && !EMAIL_REGEX.matches(email)) errors["email"] = invalidEmailMsg
    return errors
}

/** The key of the first field, in form order, that has an error. */
fun firstErrorField(errors: Map<String, String>): String? =
    FIELD_ORDER.firstOrNull { it in errors } ?: errors.keys.firstOrNull()

/**
 * JvmName gives this extension its own JVM name. Both functions take a single Map, so without it
 * their JVM signatures would clash.
 */
@JvmName("firstErrorFieldOf")
fun Map<String, String>.firstErrorField(): String? = firstErrorField(this)

/** Applies one field's edit: clears that field's error and reports the updated state. */
internal fun onFieldChange(
    onClearError: (String) -> Unit,
    onStateChange: (CompanyFormState) -> Unit,
    key: String,
    update: () -> CompanyFormState,
) {
    // The error is cleared before the update runs, so the new state reaches the caller with that
    // field already free of errors.
    onClearError(key)
    onStateChange(update())
}

/**
 * Used by the incorporation date box to open the date picker.
 */
internal fun setShowDatePicker(showDatePicker: MutableState<Boolean>, value: Boolean) {
    showDatePicker.value = value
}

/**
 * Shared wrapper for every field. It shows an upper-cased label, so "Website" becomes "WEBSITE"
 * and a required field gets " *". It records its position and shows the field's error message
 * underneath.
 */
@Composable
private fun FieldBlock(
    label: String,
    key: String,
    errors: Map<String, String>,
    fieldPositions: MutableMap<String, Int>,
    required: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Stores the y offset relative to the immediate parent layout and overwrites it on every
    // layout pass, keyed by field.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { fieldPositions[key] = it.positionInParent().y.toInt() },
    ) {
        Text(
            text = (if (required) "$label *" else label).uppercase(),
            color = ThemeManager.surface1,
            style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Medium),
            modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
        )
        // The error text appears whenever the map holds this key. Because the map is
        // snapshot-backed, clearing the key removes the message on the next recomposition.
        content()
        val error = errors[key]
        if (error != null) {
            Spacer(modifier = Modifier.height(4.dp))
            // Error messages are drawn in a fixed red, not a theme colour.
            Text(error, color = Color(0xFFE53E3E), style = DiditTypography.smallCaption, modifier = Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * Single-line outlined text field inside a FieldBlock. It is drawn in its error state while the
 * map holds its key.
 */
@Composable
private fun FormTextField(
    label: String,
    key: String,
    value: String,
    errors: Map<String, String>,
    fieldPositions: MutableMap<String, Int>,
    placeholder: @Composable () -> Unit,
    required: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    FieldBlock(label, key, errors, fieldPositions, required) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = placeholder,
            isError = errors.containsKey(key),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            shape = RoundedCornerShape(ThemeManager.radiusButton),
            colors = fieldColors(),
        )
    }
}

/**
 * Shared text field colours: the same surface colour focused or not, and a visible border only
 * while focused.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = ThemeManager.surface2,
    unfocusedContainerColor = ThemeManager.surface2,
    focusedBorderColor = ThemeManager.button1,
    unfocusedBorderColor = Color.Transparent,
    focusedTextColor = ThemeManager.pillText,
    unfocusedTextColor = ThemeManager.pillText,
    cursorColor = ThemeManager.button1,
)

/**
 * Clickable row used instead of a text field for values chosen in pickers. When disabled it is
 * drawn at 60% opacity, ignores taps and shows no trailing icon.
 */
@Composable
private fun PickerBox(
    enabled: Boolean,
    onClick: () -> Unit,
    icon: androidx.compose.ui.graphics.vector.ImageVector = Icons.Default.KeyboardArrowDown,
    content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.6f)
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Content comes first so it can take the remaining width with weight, and the icon sits at
        // the end.
        content()
        if (enabled) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = ThemeManager.pillText)
        }
    }
}
