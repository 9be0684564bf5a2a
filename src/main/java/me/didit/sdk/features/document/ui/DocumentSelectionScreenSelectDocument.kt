/*
 * Stores the chosen document type in shared state and replaces any earlier choice; the state can
 * hold null, but this callback never writes it.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.models.DocumentType

internal class DocumentSelectionScreenSelectDocument(
    private val selectedDocumentState: androidx.compose.runtime.MutableState<DocumentType?>
) : (DocumentType) -> Unit {
    override fun invoke(it: DocumentType) {
        selectedDocumentState.value = it
    }

}
