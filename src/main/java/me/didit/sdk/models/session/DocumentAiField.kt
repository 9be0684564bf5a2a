package me.didit.sdk.models.session

/**
 * A data field to extract from a document (public UI model).
 */
data class DocumentAiField(
    val key: String,
    val name: String,
    val type: String,
    val required: Boolean
) {
    companion object {
        /**
         * Maps the wire field one-to-one, with no defaults or validation applied.
         */
        fun from(raw: DocumentAiFieldRaw) = DocumentAiField(
            key = raw.key,
            name = raw.name,
            type = raw.type,
            required = raw.required
        )
    }
}
