package me.didit.sdk.models.session

/**
 * One AI document type.
 *
 * Each document type carries its own key, description, and a list of extraction fields.
 */
data class DocumentAiDocument(
    val documentKey: String,
    val title: String,
    val description: String,
    val fields: List<DocumentAiField>,
    val allowedFileTypes: List<String>
) {
    companion object {
        /**
         * A null description becomes an empty string. Null fields or file types become empty
         * lists, so callers never see null.
         */
        fun from(raw: DocumentAiDocumentRaw): DocumentAiDocument = DocumentAiDocument(
            documentKey = raw.documentKey,
            title = raw.title,
            description = raw.description ?: "",
            fields = (raw.fields ?: emptyList()).map(DocumentAiField::from),
            allowedFileTypes = raw.allowedFileTypes ?: emptyList()
        )

        /**
         * Keeps the input order. An empty list gives an empty list.
         */
        fun from(raws: List<DocumentAiDocumentRaw>): List<DocumentAiDocument> =
            raws.map(::from)
    }
}
