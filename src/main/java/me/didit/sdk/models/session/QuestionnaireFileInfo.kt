/*
 * Carries a questionnaire file's bytes plus an optional password that can be set later.
 */
package me.didit.sdk.models.session

import android.net.Uri

data class QuestionnaireFileInfo(
    val id: String,
    val fileUri: Uri,
    val fileName: String,
    val mimeType: String,
    val data: ByteArray,
    var password: String? = null,
) {
    /**
     * Equality and hashing use id alone, so two entries with one id match even when their bytes
     * differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuestionnaireFileInfo) return false
        return id == other.id
    }

    override fun hashCode(): Int = id.hashCode()
}
