/*
 * On each call, returns the captured state's copy with countryCode set to the captured string.
 */
package me.didit.sdk.features.kyb.components

internal class CompanyFormFieldsUpdateCountryCode(
    private val state: CompanyFormState,
    private val value: String,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(countryCode = value)
}
