/*
 * Converts raw document settings with an integer flag into boolean form; null maps to null.
 */
package me.didit.sdk.models.session

data class PoaDocumentDetails(
    val enabled: Boolean,
    val ageMonths: Int?
) {
    companion object {
        fun from(raw: PoaDocumentDetailsRaw?): PoaDocumentDetails? {
            if (raw == null) return null
            // Only exactly 1 enables, so 2 gives false.
            return PoaDocumentDetails(
                enabled = raw.enabled == 1,
                ageMonths = raw.ageMonths
            )
        }
    }
}
