package me.didit.sdk.features.kyb.components

import B0.l1_2
import B0.m1_2
import D0.l0_2
import java.text.SimpleDateFormat
import java.util.Date

internal class CompanyFormFieldsCompanyFormFieldsClosure11x1(
    private val datePickerState: l1_2,
    private val dateFormat: SimpleDateFormat,
    private val state: CompanyFormState,
    private val onClearError: (String) -> Unit,
    private val onStateChange: (CompanyFormState) -> Unit,
    private val showDatePicker: l0_2,
) : () -> Unit {
    override fun invoke() {
        (datePickerState as m1_2).b()?.let { millis ->
            val formatted = dateFormat.format(Date(millis))
            onFieldChange(onClearError, onStateChange, "incorporationDate", IncorporationDateUpdate(state, formatted))
        }
        setShowDatePicker(showDatePicker, false)
    }
}
