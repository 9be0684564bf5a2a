package me.didit.sdk.features.kyb.components

internal class CompanyFormFieldsCompanyFormFieldsClosure3x22x2x1x1x1(
    private val state: CompanyFormState,
    private val value: String,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(natureOfBusiness = value)
}
