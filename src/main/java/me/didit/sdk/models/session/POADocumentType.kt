/*
 * Lists the proof-of-address document types, each tying its wire string to a string resource, an
 * icon name and a drawable resource. Gson reads JSON by the exact annotated names, while from
 * matches case-insensitively and returns null for unknown values, and displayName gives fixed
 * English text without using the resources.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName
import me.didit.sdk.R

/**
 * POA document types for proof of address verification.
 */
enum class POADocumentType(
    val value: String,
    val displayNameResId: Int,
    val iconName: String,
    val iconResId: Int
) {
    @SerializedName("UTILITY_BILL")
    UTILITY_BILL(
        value = "UTILITY_BILL",
        displayNameResId = R.string.poa_doc_utility_bill,
        iconName = "house",
        iconResId = R.drawable.ic_house
    ),

    @SerializedName("BANK_STATEMENT")
    BANK_STATEMENT(
        value = "BANK_STATEMENT",
        displayNameResId = R.string.poa_doc_bank_statement,
        iconName = "bank",
        iconResId = R.drawable.ic_bank
    ),

    @SerializedName("GOVERNMENT_ISSUED_DOCUMENT")
    GOVERNMENT_ISSUED_DOCUMENT(
        value = "GOVERNMENT_ISSUED_DOCUMENT",
        displayNameResId = R.string.poa_doc_government_document,
        iconName = "receipt-text",
        iconResId = R.drawable.ic_receipt_text
    );

    /** Hardcoded English display name */
    val displayName: String
        get() = when (this) {
            UTILITY_BILL -> "Utility Bill"
            BANK_STATEMENT -> "Bank Statement"
            GOVERNMENT_ISSUED_DOCUMENT -> "Government Issued Document"
        }

    companion object {
        /**
         * For example "bank_statement" gives BANK_STATEMENT and an unrecognized value gives null,
         * so callers must choose their own default.
         */
        fun from(value: String): POADocumentType? =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
