package me.didit.sdk.features.kyb.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import me.didit.sdk.R

/** Placeholder text of the phone field, 14 sp. */
internal val CompanyFormFieldsPhonePlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.kyb_field_phone_placeholder), fontSize = 14.sp)
}
