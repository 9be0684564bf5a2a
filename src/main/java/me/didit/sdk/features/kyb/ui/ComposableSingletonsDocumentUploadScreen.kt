package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared label slots used by the document upload screen's buttons.
 */
internal object ComposableSingletonsDocumentUploadScreen {

    /**
     * Objects typed (RowScope) -> Unit fit here because Kotlin treats that and RowScope.() -> Unit
     * as one type.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = DocumentPhotoLibraryLabel

    internal val lambda_2: @Composable RowScope.() -> Unit = DocumentBrowseFilesLabel

    internal val lambda_3: @Composable () -> Unit = DocumentUploadFromLabel
}
