/*
 * Converts wire document scanning settings into a UI model, reading enabled as true only when the
 * raw value is 1.
 */
package me.didit.sdk.models.session

/** Public UI model for document scanning settings. */
data class DocumentDetails(
    val enabled: Boolean,
    val expirationCheckMode: String?,
    val preferredCharacters: String?,
    val subtypes: List<String>
) {
    companion object {
        /**
         * A null wire object yields null; a missing subtypes list becomes empty.
         */
        fun from(wire: DocumentDetailsRaw?): DocumentDetails? = wire?.let {
            DocumentDetails(
                enabled = it.enabled == 1,
                expirationCheckMode = it.expirationCheckMode,
                preferredCharacters = it.preferredCharacters,
                subtypes = it.subtypes.orEmpty()
            )
        }
    }
}
