/*
 * On each call, returns the captured state's copy with region set to the captured UsState's code.
 */
package me.didit.sdk.features.kyb.components

import me.didit.sdk.features.kyb.UsState

internal class CompanyFormFieldsUpdateRegion(
    private val state: CompanyFormState,
    private val usState: UsState,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(region = usState.code)
}
