package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

internal class CompanySearchScreenCompanySearchScreenClosure4x2x5x1(
    private val companyNameDelegate: MutableState<String>
) : (String) -> Unit {

    override fun invoke(it: String) {
        companyNameDelegate.value = it
    }
}
