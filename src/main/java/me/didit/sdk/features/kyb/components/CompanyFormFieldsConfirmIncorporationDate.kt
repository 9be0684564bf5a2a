/*
 * A no-argument callback that formats the date held in a DatePickerState with the given
 * SimpleDateFormat, reports it under the key incorporationDate through onFieldChange, then passes
 * false to setShowDatePicker.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date

@OptIn(ExperimentalMaterial3Api::class)
internal class CompanyFormFieldsConfirmIncorporationDate(
    private val datePickerState: DatePickerState,
    private val dateFormat: SimpleDateFormat,
    private val state: CompanyFormState,
    private val onClearError: (String) -> Unit,
    private val onStateChange: (CompanyFormState) -> Unit,
    private val showDatePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // With no date selected nothing is reported, but the flag is still passed false, matching
        // CompanyFormFieldsCloseDatePicker.
        datePickerState.selectedDateMillis?.let { millis ->
            val formatted = dateFormat.format(Date(millis))
            onFieldChange(onClearError, onStateChange, "incorporationDate", IncorporationDateUpdate(state, formatted))
        }
        setShowDatePicker(showDatePicker, false)
    }
}
