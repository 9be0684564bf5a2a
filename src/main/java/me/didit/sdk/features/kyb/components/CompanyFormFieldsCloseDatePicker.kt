/*
 * A no-argument callback that passes the shared picker flag and false to setShowDatePicker.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.runtime.MutableState

internal class CompanyFormFieldsCloseDatePicker(private val showDatePicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setShowDatePicker(showDatePicker, false)
}
