/*
 * Holds three stored composable lambdas. Each one renders a single localized string through Text,
 * so callers can reuse these instances as content slots.
 */
package me.didit.sdk.features.documentai.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R

// Labels used by the upload source picker dialog.
object ComposableSingletons {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.document_photo_library))
    }
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.document_browse_files))
    }
    /**
     * This one has no RowScope receiver, so it fits a plain composable slot instead of row
     * content.
     */
    internal val lambda_3: @Composable () -> Unit = {
        Text(stringResource(R.string.document_upload_from))
    }
}
