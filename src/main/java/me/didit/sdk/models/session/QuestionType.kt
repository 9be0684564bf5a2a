/*
 * Lists the question kinds with their wire strings. It sorts them into display-only kinds (section
 * header, separator, heading) and file kinds (image, file upload).
 */
package me.didit.sdk.models.session

enum class QuestionType(val value: String) {
    SHORT_TEXT("SHORT_TEXT"),
    LONG_TEXT("LONG_TEXT"),
    PARAGRAPH("PARAGRAPH"),
    EMAIL("EMAIL"),
    PHONE("PHONE"),
    TIME("TIME"),
    DATE_PICKER("DATE_PICKER"),
    NUMBER("NUMBER"),
    COUNTRY("COUNTRY"),
    ADDRESS("ADDRESS"),
    DROPDOWN("DROPDOWN"),
    SINGLE_CHOICE("SINGLE_CHOICE"),
    MULTIPLE_CHOICE("MULTIPLE_CHOICE"),
    IMAGE("IMAGE"),
    FILE_UPLOAD("FILE_UPLOAD"),
    CONSENT("CONSENT"),
    SECTION_HEADER("SECTION_HEADER"),
    SEPARATOR("SEPARATOR"),
    HEADING("HEADING");

    val isDisplayOnly: Boolean
        get() = this == SECTION_HEADER || this == SEPARATOR || this == HEADING

    val isFileType: Boolean
        get() = this == IMAGE || this == FILE_UPLOAD

    companion object {
        /**
         * Matching is exact and case-sensitive. An unrecognised string returns null instead of
         * throwing.
         */
        fun from(value: String): QuestionType? = entries.find { it.value == value }
    }
}
