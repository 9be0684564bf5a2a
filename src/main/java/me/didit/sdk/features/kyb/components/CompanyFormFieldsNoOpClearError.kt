/*
 * A (String) -> Unit that ignores its argument and returns Unit.
 */
package me.didit.sdk.features.kyb.components

internal object CompanyFormFieldsNoOpClearError : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
