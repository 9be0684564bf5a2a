package me.didit.sdk.models.session

/**
 * MIME-type handling for the Document AI flow.
 */
internal object DocumentAiMimeTypes {

    /** Used when a document has no explicit `allowed_file_types` from the backend. */
    val defaults: List<String> = listOf(
        "application/pdf",
        "image/jpeg",
        "image/jpg",
        "image/png",
        "image/webp"
    )

    private val extensionToMime: Map<String, String> = mapOf(
        "pdf" to "application/pdf",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "webp" to "image/webp",
        "tiff" to "image/tiff",
        "tif" to "image/tiff",
        "zip" to "application/zip"
    )

    /**
     * Convert raw types (extensions or MIME pairs, duplicates allowed) into a deduplicated MIME list.
     * When [types] is empty, returns [defaults].
     */
    fun normalize(types: List<String>): List<String> {
        val source = if (types.isEmpty()) defaults else types
        val seen = mutableSetOf<String>()
        return source.mapNotNull { raw ->
            val mime = if (raw.contains("/")) {
                raw
            } else {
                // A leading dot and letter case are ignored, so ".PNG" maps like "png".
                val clean = raw.removePrefix(".").lowercase()
                // Unknown extensions fall back to an application/ subtype, e.g. "docx" becomes
                // "application/docx".
                extensionToMime[clean] ?: "application/$clean"
            }
            // Deduplication runs after mapping, so "jpg" and "jpeg" both yield image/jpeg and only
            // the first is kept; input order is preserved.
            if (seen.add(mime)) mime else null
        }
    }

    /**
     * Human-readable extension list for the UI, e.g. "PDF, JPG, JPEG, PNG".
     * Takes the part after the last "/" of each entry, upper-cased and deduplicated.
     */
    fun displayLabel(mimeTypes: List<String>): String {
        val seen = mutableSetOf<String>()
        return mimeTypes.mapNotNull { mime ->
            val raw = if ("/" in mime) mime.substringAfterLast("/") else mime
            // Covers entries ending in "/", whose suffix is empty; those are shown whole,
            // upper-cased.
            val ext = raw.ifEmpty { mime }.uppercase()
            if (seen.add(ext)) ext else null
        }.joinToString(", ")
    }
}
