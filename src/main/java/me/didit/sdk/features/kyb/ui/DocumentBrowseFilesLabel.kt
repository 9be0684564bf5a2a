/*
 * Supplies the localized browse-files button text as a composable row slot, stored in lambda_2.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R

/**
 * A singleton object, so every use shares one function instance.
 */
internal object DocumentBrowseFilesLabel : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(stringResource(R.string.document_browse_files))
    }
}
