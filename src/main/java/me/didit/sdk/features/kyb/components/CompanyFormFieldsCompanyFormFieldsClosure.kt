package me.didit.sdk.features.kyb.components

internal object CompanyFormFieldsCompanyFormFieldsClosure : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
