package me.didit.sdk.features.kyb.components

import androidx.compose.runtime.MutableState

internal class CompanyFormFieldsCompanyFormFieldsClosure12x1x1(private val showDatePicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setShowDatePicker(showDatePicker, false)
}
