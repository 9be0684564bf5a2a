/*
 * Picks an icon category for a file from its MIME type or file name. Both inputs are lowercased,
 * and null becomes empty, so a missing value never matches a specific rule. Anything unmatched
 * falls back to IMAGE, which shouldShowIcon excludes from showing an icon.
 */
package me.didit.sdk.features.document.components

import me.didit.sdk.R

/** File-type icon category. */
enum class FileTypeCategory(val iconResId: Int) {
    PDF(R.drawable.ic_file_pdf),
    TIFF(R.drawable.ic_file_tiff),
    CSV(R.drawable.ic_file_csv),
    XLSX(R.drawable.ic_file_xlsx),
    DOC(R.drawable.ic_file_doc),
    PPT(R.drawable.ic_file_ppt),
    IMAGE(R.drawable.ic_document_upload);

    companion object {
        /** Maps a MIME type or a file name extension to a category; anything else is IMAGE. */
        fun from(mimeType: String?, filename: String? = null): FileTypeCategory {
            val mime = mimeType?.lowercase().orEmpty()
            val name = filename?.lowercase().orEmpty()
            // Branches are checked in order and the first match wins, even if the two inputs
            // disagree. For example, MIME "text/csv" with the name "a.pdf" gives PDF.
            return when {
                mime == "application/pdf" || name.endsWith(".pdf") -> PDF
                mime == "image/tiff" || name.endsWith(".tiff") || name.endsWith(".tif") -> TIFF
                mime == "text/csv" || name.endsWith(".csv") -> CSV
                // This branch uses contains because office MIME types are long vendor strings,
                // such as "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".
                mime.contains("spreadsheet") || mime.contains("ms-excel") ||
                    name.endsWith(".xlsx") || name.endsWith(".xls") -> XLSX
                mime.contains("msword") || mime.contains("wordprocessingml") ||
                    name.endsWith(".doc") || name.endsWith(".docx") -> DOC
                mime.contains("powerpoint") || mime.contains("presentationml") ||
                    name.endsWith(".ppt") || name.endsWith(".pptx") -> PPT
                else -> IMAGE
            }
        }
    }

    /** The icon is shown for every category except IMAGE. */
    val shouldShowIcon: Boolean get() = this != IMAGE
}
