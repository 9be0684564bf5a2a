/*
 * Supplies the localized upload-from text as a composable stored in lambda_3.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R

/**
 * It takes no RowScope, unlike the two button labels, so it fits a plain slot.
 */
internal object DocumentUploadFromLabel : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Text(stringResource(R.string.document_upload_from))
    }
}
