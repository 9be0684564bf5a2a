/*
 * Holds fixed composable lambdas that each show one localized string as Text; as object vals, each
 * is built once and the same instance is passed on every recomposition, and the file-level
 * suppression allows the object's non-standard name.
 */
@file:Suppress("ClassName")

package me.didit.sdk.features.document.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R

/**
 * Shared composable lambdas used by the document upload screen.
 */
object `ComposableSingletons$DocumentUploadScreenKt` {

    /**
     * The RowScope receiver lets this lambda serve directly as a Material 3 button's content,
     * which is laid out in a Row.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.document_photo_library),
        )
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.document_browse_files),
        )
    }

    /**
     * With no receiver, this fits plain slots such as a dialog title rather than button content.
     */
    internal val lambda_3: @Composable () -> Unit = {
        Text(
            stringResource(R.string.document_upload_from),
        )
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.common_ok),
        )
    }

    internal val lambda_5: @Composable () -> Unit = {
        Text(
            stringResource(R.string.error_title),
        )
    }

    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.pdf_unlock),
        )
    }

    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.common_cancel),
        )
    }

    internal val lambda_8: @Composable () -> Unit = {
        Text(
            stringResource(R.string.pdf_password_title),
        )
    }

    /**
     * stringResource resolves at composition time, so the text follows the current locale.
     */
    internal val lambda_9: @Composable () -> Unit = {
        Text(
            stringResource(R.string.pdf_password_placeholder),
        )
    }
}
