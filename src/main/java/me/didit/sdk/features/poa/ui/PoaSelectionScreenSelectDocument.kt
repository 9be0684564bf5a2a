/*
 * Captures one POADocumentType at construction, so this no-argument callback can later pass it
 * with the selectedDocument state to setSelectedDocument.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.models.session.POADocumentType

internal class PoaSelectionScreenSelectDocument(
    private val docType: POADocumentType,
    private val selectedDocument: MutableState<POADocumentType?>,
) : Function0<Unit> {

    override fun invoke() {
        setSelectedDocument(selectedDocument, docType)
    }
}
