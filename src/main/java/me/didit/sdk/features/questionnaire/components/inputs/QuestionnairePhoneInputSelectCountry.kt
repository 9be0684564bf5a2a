/*
 * Handles a country pick by looking up the calling code for the alpha-2 code, falling back to "1"
 * when the lookup returns none. It passes a copy of phone carrying both values to onPhoneChange,
 * then closes the dropdown.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.runtime.MutableState
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.session.PhoneNumberData

internal class QuestionnairePhoneInputSelectCountry(
    private val onPhoneChange: (PhoneNumberData) -> Unit,
    private val phone: PhoneNumberData,
    private val showDropdown: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(alpha2: String) {
        val callingCode = CountryUtils.alpha2ToCallingCode(alpha2) ?: "1"
        onPhoneChange(phone.copy(alpha2, callingCode))
        showDropdown.value = false
    }
}
