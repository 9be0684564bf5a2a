/*
 * Stores each new company-name string into the shared Compose state, so anything reading that
 * state recomposes with the latest text.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

internal class CompanySearchScreenUpdateCompanyName(
    private val companyNameDelegate: MutableState<String>
) : (String) -> Unit {

    override fun invoke(it: String) {
        companyNameDelegate.value = it
    }
}
