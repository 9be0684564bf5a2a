/*
 * Renders a postal address form for a questionnaire question as a column of single-line text
 * fields plus a country picker. QuestionnaireAddressInput keeps no state of its own: it shows the
 * fields of the AddressData it is given. Each edit sends onAddressChange a copy of that whole
 * address with one field replaced. The caller must store that copy and pass it back in, or the
 * typed text will not appear. Every text field goes through AddressField, so all of them share one
 * theme-driven look.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import me.didit.sdk.R
import me.didit.sdk.models.session.AddressData
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Wraps OutlinedTextField with the theme's typography and colours. In both focus states the border
 * colour equals the container colour, so the outline blends into the fill. It always fills the
 * width it is given, applied after any modifier the caller passes in.
 */
@Composable
private fun AddressField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
        placeholder = {
            Text(
                text = placeholder,
                style = DiditTypography.body,
                color = ThemeManager.placeholder,
            )
        },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(ThemeManager.radiusButton),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = ThemeManager.surface2,
            unfocusedContainerColor = ThemeManager.surface2,
            cursorColor = ThemeManager.pillText,
            focusedBorderColor = ThemeManager.surface2,
            unfocusedBorderColor = ThemeManager.surface2,
        ),
    )
}

/**
 * Lays out street, extra street info, city beside state, and postal code beside country, with
 * spacingMD gaps between them. Each change lambda copies the address captured in the current
 * composition, so edits build on each other only when the caller feeds the latest value back in.
 */
@Composable
fun QuestionnaireAddressInput(
    question: QuestionnaireQuestion,
    address: AddressData,
    onAddressChange: (AddressData) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        AddressField(
            value = address.street,
            onValueChange = { onAddressChange(address.copy(street = it)) },
            placeholder = stringResource(R.string.questionnaire_address_street),
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        AddressField(
            value = address.streetExtraInfo,
            onValueChange = { onAddressChange(address.copy(streetExtraInfo = it)) },
            placeholder = stringResource(R.string.questionnaire_address_street_extra),
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Both columns take weight 1f, so they split equally the width left after the spacer;
            // a 316-wide row with a 16-wide spacer gives each column 150.
            Column(modifier = Modifier.weight(1f)) {
                AddressField(
                    value = address.city,
                    onValueChange = { onAddressChange(address.copy(city = it)) },
                    placeholder = stringResource(R.string.questionnaire_address_city),
                )
            }
            Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))
            Column(modifier = Modifier.weight(1f)) {
                AddressField(
                    value = address.state,
                    onValueChange = { onAddressChange(address.copy(state = it)) },
                    placeholder = stringResource(R.string.questionnaire_address_state),
                )
            }
        }
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The Text keyboard lets a user type postal codes that contain letters, not only
                // digits.
                AddressField(
                    value = address.postalCode,
                    onValueChange = { onAddressChange(address.copy(postalCode = it)) },
                    placeholder = stringResource(R.string.questionnaire_address_postal_code),
                    keyboardType = KeyboardType.Text,
                )
            }
            Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))
            Column(modifier = Modifier.weight(1f)) {
                // QuestionnaireCountrySelect receives the question and the current country. Its
                // result is merged into the address the same way as the text fields' edits.
                QuestionnaireCountrySelect(
                    question,
                    address.country,
                    { onAddressChange(address.copy(country = it)) },
                )
            }
        }
    }
}
