/*
 * Builds a scrolling Compose form for one KYB key person entry, plus the small private helpers it
 * draws with. Every input lives in remembered local state seeded once from the entry being edited,
 * and nothing leaves the composable until Save passes validation and hands onSave a copy of that
 * entry or of a fresh KybKeyPersonInput. The section decides which parts show: the representative
 * section offers role chips from REPRESENTATIVE_ROLES filtered by the role settings, while the
 * other sections show an ownership field. A country modal opens over the form and writes the
 * chosen country back as an alpha-2 code.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.models.Country
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybKeyPersonRole
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Roles a representative can hold (UBO and shareholder have sections of their own). */
private val REPRESENTATIVE_ROLES = listOf(
    KybKeyPersonRole.DIRECTOR, KybKeyPersonRole.NON_EXECUTIVE_DIRECTOR, KybKeyPersonRole.SECRETARY,
    KybKeyPersonRole.CHAIRMAN, KybKeyPersonRole.REPRESENTATIVE, KybKeyPersonRole.FOUNDER,
    KybKeyPersonRole.LEGAL_ADVISOR, KybKeyPersonRole.AUTHORIZED_SIGNATORY, KybKeyPersonRole.TRUSTEE,
    KybKeyPersonRole.BENEFICIARY, KybKeyPersonRole.SETTLOR, KybKeyPersonRole.PROTECTOR, KybKeyPersonRole.OTHER,
)

/**
 * Covers every role, UBO and shareholder included; the role chips read it with getValue, so a role
 * added to REPRESENTATIVE_ROLES without an entry here throws when the chips are drawn.
 */
private val ROLE_LABELS: Map<KybKeyPersonRole, Int> = mapOf(
    KybKeyPersonRole.DIRECTOR to R.string.kyb_role_director,
    KybKeyPersonRole.NON_EXECUTIVE_DIRECTOR to R.string.kyb_role_non_executive_director,
    KybKeyPersonRole.SECRETARY to R.string.kyb_role_secretary,
    KybKeyPersonRole.CHAIRMAN to R.string.kyb_role_chairman,
    KybKeyPersonRole.UBO to R.string.kyb_role_ubo,
    KybKeyPersonRole.SHAREHOLDER to R.string.kyb_role_shareholder,
    KybKeyPersonRole.REPRESENTATIVE to R.string.kyb_role_representative,
    KybKeyPersonRole.FOUNDER to R.string.kyb_role_founder,
    KybKeyPersonRole.LEGAL_ADVISOR to R.string.kyb_role_legal_advisor,
    KybKeyPersonRole.AUTHORIZED_SIGNATORY to R.string.kyb_role_authorized_signatory,
    KybKeyPersonRole.TRUSTEE to R.string.kyb_role_trustee,
    KybKeyPersonRole.BENEFICIARY to R.string.kyb_role_beneficiary,
    KybKeyPersonRole.SETTLOR to R.string.kyb_role_settlor,
    KybKeyPersonRole.PROTECTOR to R.string.kyb_role_protector,
    KybKeyPersonRole.OTHER to R.string.kyb_role_other,
)

/**
 * Sheet content that adds a key person to [section] or edits [person]: a person (name, date of birth,
 * nationality, position and role) or, for shareholders, a company (name, registration number, country of
 * incorporation); plus email, phone, ownership for UBOs and shareholders, and "skip verification" where
 * the role's setting allows it. Save hands the updated entry to [onSave].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun KeyPersonEditor(
    person: KybKeyPersonInput?,
    section: PartySection,
    roleSettings: List<KybRoleSettingRaw>?,
    ownershipRequired: Boolean,
    onSave: (KybKeyPersonInput) -> Unit,
    onCancel: () -> Unit,
) {
    // Both are handed to KeyPersonEditorClearFocusAndHideKeyboard, the tap handler installed on
    // the form below.
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Edit mode picks the title and the Save label, and makes Save copy the given entry so its
    // other fields carry over.
    val isEdit = person != null
    // The person/company chips appear in the shareholder section, or for an entry already stored
    // as a company, so such an entry can be switched back to a person.
    val companyAllowed = section == PartySection.SHAREHOLDER || person?.entityType == "company"
    // Recomputed on each recomposition but read only by the remember blocks below, so later
    // recompositions never reset the name fields.
    val (initialFirst, initialLast) = splitName(person)

    // Entries without an entityType start as a person; the type is a plain string compared with
    // "person" and "company" throughout.
    var entityType by remember { mutableStateOf(person?.entityType ?: "person") }
    var firstName by remember { mutableStateOf(initialFirst) }
    var lastName by remember { mutableStateOf(initialLast) }
    // Nullable stored fields become empty strings so every text field always has a value.
    var companyName by remember { mutableStateOf(person?.companyName.orEmpty()) }
    var registrationNumber by remember { mutableStateOf(person?.registrationNumber.orEmpty()) }
    var dateOfBirth by remember { mutableStateOf(person?.dateOfBirth.orEmpty()) }
    var email by remember { mutableStateOf(person?.email.orEmpty()) }
    var phone by remember { mutableStateOf(person?.phoneNumber.orEmpty()) }
    var nationality by remember { mutableStateOf(person?.nationality.orEmpty()) }
    var position by remember { mutableStateOf(person?.position.orEmpty()) }
    // Zero or missing ownership starts empty rather than "0"; 25.0 shows as "25" and 12.5 as
    // "12.5".
    var ownership by remember {
        mutableStateOf(person?.ownershipPercent?.takeIf { it > 0.0 }?.let { formatPercent(it) }.orEmpty())
    }
    // A stored role is kept even if the settings now disable it; new entries take the section
    // default from defaultRoleFor.
    var role by remember { mutableStateOf(person?.role ?: defaultRoleFor(section, roleSettings)) }
    // Only an explicit true starts checked; null and false both start unchecked.
    var skipVerification by remember { mutableStateOf(person?.skipVerification == true) }
    // Drives the country modal drawn after the Column.
    var showCountryPicker by remember { mutableStateOf(false) }
    // Message shown above the buttons; null hides it, and each Save press recomputes it.
    var error by remember { mutableStateOf<String?>(null) }

    // Re-derived on every recomposition, so tapping a type chip switches the whole form between
    // the person and company fields.
    val isCompany = entityType == "company"
    // Ownership is asked for in every section except the representative one.
    val showsOwnership = section != PartySection.REPRESENTATIVE
    // Looked up by the current role string, so changing role chips also changes whether the skip
    // option shows; null when the list is null or has no match.
    val roleSetting = roleSettings?.firstOrNull { it.role == role }
    // Resolved here because stringResource is composable and cannot be called inside the onClick
    // lambda; it is later used as a format pattern with a field label.
    val requiredMessage = stringResource(R.string.kyb_validation_required)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(Unit) {
                // Keyed on Unit, so the handler built from the first focus manager and keyboard
                // controller stays installed across recompositions.
                detectTapGestures(onTap = KeyPersonEditorClearFocusAndHideKeyboard(focusManager, keyboardController))
            }
            .verticalScroll(rememberScrollState())
            .padding(horizontal = DiditDimensions.spacingXL, vertical = DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        Text(
            text = stringResource(if (isEdit) R.string.kyb_editor_title_edit else R.string.kyb_editor_title_add),
            style = DiditTypography.title,
            color = ThemeManager.primary,
        )
        Text(
            text = stringResource(if (isCompany) R.string.kyb_editor_info_company else R.string.kyb_editor_info_person),
            style = DiditTypography.caption,
            color = ThemeManager.surface1,
        )

        // Without these chips a section other than shareholder can only produce person entries.
        if (companyAllowed) {
            EditorLabel(stringResource(R.string.kyb_editor_entity_type))
            Row(horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                Chip(stringResource(R.string.kyb_editor_entity_person), !isCompany) { entityType = "person" }
                Chip(stringResource(R.string.kyb_editor_entity_company), isCompany) { entityType = "company" }
            }
        }

        // Switching type keeps what was typed into the hidden fields; Save reads only the fields
        // of the current type.
        if (isCompany) {
            EditorField(stringResource(R.string.kyb_editor_company_name), companyName) { companyName = it }
            EditorField(stringResource(R.string.kyb_editor_registration_number), registrationNumber) { registrationNumber = it }
        } else {
            EditorField(stringResource(R.string.kyb_editor_first_name), firstName) { firstName = it }
            EditorField(stringResource(R.string.kyb_editor_last_name), lastName) { lastName = it }
            // Free text: the placeholder shows the expected shape, and Save stores it trimmed, or
            // null when blank.
            EditorField(stringResource(R.string.kyb_editor_date_of_birth), dateOfBirth, placeholder = "YYYY-MM-DD") { dateOfBirth = it }
        }

        // Nationality, or the country of incorporation of a company
        EditorLabel(stringResource(if (isCompany) R.string.kyb_editor_country_of_incorporation else R.string.kyb_editor_nationality))
        // The stored code is resolved back to a Country for the flag and name; when nothing
        // matches, the row shows the select prompt in the secondary color.
        val country = Country.fromAny(nationality)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(ThemeManager.radiusButton))
                .background(ThemeManager.surface2)
                .clickable { showCountryPicker = true }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (country != null) {
                // The flag view receives the alpha-2 code in lower case.
                RemoteFlagView(countryCode = country.alpha2Code.lowercase(), size = 18.dp)
                Spacer(modifier = Modifier.width(10.dp))
            }
            Text(
                text = country?.name ?: stringResource(R.string.kyb_search_select_country),
                style = DiditTypography.body,
                color = if (country != null) ThemeManager.pillText else ThemeManager.secondary,
            )
        }

        // Role chips and the position field show only for a person in the representative section;
        // company entries get their role at Save instead.
        if (!isCompany && section == PartySection.REPRESENTATIVE) {
            EditorLabel(stringResource(R.string.kyb_editor_role))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
            ) {
                // Chips come from the filtered roles but selection compares strings, so a stored
                // role the settings disable shows with no chip selected.
                for (option in availableRoles(roleSettings)) {
                    Chip(stringResource(ROLE_LABELS.getValue(option)), role == option.value) { role = option.value }
                }
            }
            EditorField(stringResource(R.string.kyb_editor_position), position,
                placeholder = stringResource(R.string.kyb_editor_position_placeholder)) { position = it }
        }

        if (showsOwnership) {
            EditorField(stringResource(R.string.kyb_editor_ownership), ownership, keyboardType = KeyboardType.Decimal) {
                // Commas become dots and every other non-digit is dropped, so "12,5%" becomes
                // "12.5"; several dots still pass, as in "1.2.3".
                ownership = it.replace(',', '.').filter { c -> c.isDigit() || c == '.' }
            }
        }
        EditorField(stringResource(R.string.kyb_editor_email), email, keyboardType = KeyboardType.Email) { email = it }
        EditorField(stringResource(R.string.kyb_editor_phone), phone, keyboardType = KeyboardType.Phone) { phone = it }

        // Shown only when the current role's setting allows skipping; tapping anywhere on the row
        // toggles it, not just the box.
        if (roleSetting?.allowSkip == true) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable { skipVerification = !skipVerification },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = skipVerification,
                    onCheckedChange = { skipVerification = it },
                    colors = CheckboxDefaults.colors(checkedColor = ThemeManager.button1, uncheckedColor = ThemeManager.surface1),
                )
                Text(stringResource(R.string.kyb_editor_skip_verification), style = DiditTypography.caption, color = ThemeManager.surface1)
            }
        }

        // Drawn in a fixed red rather than a theme color.
        error?.let { Text(it, style = DiditTypography.smallCaption, color = Color(0xFFE53E3E)) }

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        val saveLabel = when {
            isEdit -> stringResource(R.string.kyb_editor_save)
            isCompany -> stringResource(R.string.kyb_editor_submit_company)
            else -> stringResource(R.string.kyb_editor_submit_person)
        }
        // Resolved outside onClick for the same reason as requiredMessage, then formatted into it
        // on press.
        val nameLabel = stringResource(if (isCompany) R.string.kyb_editor_company_name else R.string.kyb_editor_first_name)
        val ownershipLabel = stringResource(R.string.kyb_editor_ownership)
        // On press, names are trimmed and joined with one space, dropping empty parts (" Ana " and
        // "" give "Ana"). The name check uses the company name or this full name; ownership is
        // checked next, only when shown and required. Any message stops here. Otherwise the entry
        // is copied with the current type's fields set and the other type's fields nulled: a
        // company keeps its stored role or becomes SHAREHOLDER, a blank phone becomes null while
        // email stays trimmed, and skipVerification holds only if the role still allows skipping.
        PrimaryButton(
            text = saveLabel,
            onClick = {
                val fullName = listOf(firstName.trim(), lastName.trim()).filter { it.isNotEmpty() }.joinToString(" ")
                val ownershipValue = ownership.toDoubleOrNull()
                error = when {
                    (if (isCompany) companyName else fullName).isBlank() -> requiredMessage.format(nameLabel)
                    showsOwnership && ownershipRequired && ownershipValue == null -> requiredMessage.format(ownershipLabel)
                    else -> null
                }
                if (error != null) return@PrimaryButton
                val base = person ?: KybKeyPersonInput(entityType = entityType)
                onSave(
                    base.copy(
                        entityType = entityType,
                        fullName = if (isCompany) null else fullName,
                        firstName = if (isCompany) null else firstName.trim(),
                        lastName = if (isCompany) null else lastName.trim(),
                        companyName = if (isCompany) companyName.trim() else null,
                        registrationNumber = if (isCompany) registrationNumber.trim() else null,
                        dateOfBirth = if (isCompany) null else dateOfBirth.trim().ifBlank { null },
                        role = if (isCompany) person?.role ?: KybKeyPersonRole.SHAREHOLDER.value else role,
                        position = if (isCompany) null else position.trim(),
                        email = email.trim(),
                        phoneNumber = phone.trim().ifBlank { null },
                        nationality = nationality,
                        ownershipPercent = if (showsOwnership) ownershipValue ?: 0.0 else base.ownershipPercent ?: 0.0,
                        skipVerification = skipVerification && roleSetting?.allowSkip == true,
                    ),
                )
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // Cancel calls onCancel directly and never reaches onSave.
        SecondaryButton(text = stringResource(R.string.common_cancel), onClick = onCancel, modifier = Modifier.fillMaxWidth())
    }

    // Drawn outside the Column, so the modal is not part of the scrolled content.
    if (showCountryPicker) {
        // Every ISO country that Country.fromAlpha2 recognizes, sorted by name; remembered only
        // while the picker is open, so each opening rebuilds it.
        val countries = remember { Locale.getISOCountries().mapNotNull { Country.fromAlpha2(it) }.sortedBy { it.name } }
        // Selected and preselected both come from the current nationality; choosing stores the
        // alpha-2 code and closes, while dismissing leaves nationality unchanged.
        CountrySelectionModal(
            countries = countries,
            selectedCountry = Country.fromAny(nationality),
            preselectedCountry = Country.fromAny(nationality),
            onCountrySelected = {
                nationality = it.alpha2Code
                showCountryPicker = false
            },
            onDismiss = { showCountryPicker = false },
        )
    }
}

/** The role a new entry of [section] starts with: the section's role, or the first enabled representative role. */
private fun defaultRoleFor(section: PartySection, roleSettings: List<KybRoleSettingRaw>?): String = when (section) {
    PartySection.UBO -> KybKeyPersonRole.UBO.value
    PartySection.SHAREHOLDER -> KybKeyPersonRole.SHAREHOLDER.value
    // Representatives start with the first enabled role, so DIRECTOR unless the settings disable
    // it; if every role is disabled, DIRECTOR is still used.
    PartySection.REPRESENTATIVE -> availableRoles(roleSettings).firstOrNull()?.value ?: KybKeyPersonRole.DIRECTOR.value
}

/** Representative roles, less those the session's role settings disable. */
private fun availableRoles(roleSettings: List<KybRoleSettingRaw>?): List<KybKeyPersonRole> =
    REPRESENTATIVE_ROLES.filter { option -> roleSettings?.firstOrNull { it.role == option.value }?.enabled != false }

/** First and last name of [person]; a full name alone is split at its last space. */
private fun splitName(person: KybKeyPersonInput?): Pair<String, String> {
    // A new entry starts with both names empty.
    if (person == null) return "" to ""
    // Stored first or last names win over fullName, even when only one of them is set.
    if (!person.firstName.isNullOrBlank() || !person.lastName.isNullOrBlank()) {
        return person.firstName.orEmpty() to person.lastName.orEmpty()
    }
    val full = person.fullName?.trim().orEmpty()
    // Splits at the last space, so "Mary Ann Lee" gives "Mary Ann" and "Lee"; a name with no space
    // goes wholly into the first name.
    val cut = full.lastIndexOf(' ')
    return if (cut <= 0) full to "" else full.substring(0, cut) to full.substring(cut + 1)
}

/**
 * Whole numbers drop the trailing ".0" (25.0 becomes "25"); others use Double.toString, so 12.5
 * stays "12.5".
 */
private fun formatPercent(value: Double): String =
    if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()

/**
 * Section label: upper-cased, small caption at medium weight, indented 8 dp.
 */
@Composable
private fun EditorLabel(text: String) {
    Text(
        text = text.uppercase(),
        color = ThemeManager.surface1,
        style = DiditTypography.smallCaption.copy(fontWeight = FontWeight.Medium),
        modifier = Modifier.padding(start = 8.dp),
    )
}

/**
 * A labelled single-line text field; the caller owns the value and must feed changes back through
 * onValueChange, or typing has no visible effect.
 */
@Composable
private fun EditorField(
    label: String,
    value: String,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        EditorLabel(label)
        // The field is filled with the theme surface, and its border shows only while focused.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = placeholder?.let { { Text(it) } },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            shape = RoundedCornerShape(ThemeManager.radiusButton),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = ThemeManager.surface2,
                unfocusedContainerColor = ThemeManager.surface2,
                focusedBorderColor = ThemeManager.button1,
                unfocusedBorderColor = Color.Transparent,
                focusedTextColor = ThemeManager.pillText,
                unfocusedTextColor = ThemeManager.pillText,
            ),
        )
    }
}

/**
 * A stateless pill that fills with the button color when selected; the caller decides the
 * selection and handles clicks.
 */
@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) ThemeManager.button1 else ThemeManager.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingXS),
        style = DiditTypography.caption.copy(fontWeight = FontWeight.Medium),
        color = if (selected) ThemeManager.buttonText1 else ThemeManager.pillText,
    )
}
