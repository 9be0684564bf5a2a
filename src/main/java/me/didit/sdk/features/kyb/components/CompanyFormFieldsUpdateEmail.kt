/*
 * On each call, returns the captured state's copy with email set to the captured string.
 */
package me.didit.sdk.features.kyb.components

internal class CompanyFormFieldsUpdateEmail(
    private val state: CompanyFormState,
    private val value: String,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(email = value)
}
