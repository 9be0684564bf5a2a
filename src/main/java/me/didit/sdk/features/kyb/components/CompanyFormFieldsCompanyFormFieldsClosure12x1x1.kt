package me.didit.sdk.features.kyb.components

import D0.l0_2

internal class CompanyFormFieldsCompanyFormFieldsClosure12x1x1(private val showDatePicker: l0_2) : () -> Unit {
    override fun invoke() = setShowDatePicker(showDatePicker, false)
}
