/*
 * Holds one country's proof-of-address settings, built by from out of the raw Gson model. The
 * query methods map a POADocumentType onto its slot, and a null slot reads as disabled with a null
 * age.
 */
package me.didit.sdk.models.session

/**
 * POA-specific document flags per document type.
 */
data class CountryPoaDocuments(
    val utilityBill: PoaDocumentDetails?,
    val bankStatement: PoaDocumentDetails?,
    val governmentDocument: PoaDocumentDetails?
) {
    /**
     * The when has no else branch, so it must cover every POADocumentType; adding an enum constant
     * forces a new branch here and in isEnabled.
     */
    fun ageMonths(type: POADocumentType): Int? = when (type) {
        POADocumentType.UTILITY_BILL -> utilityBill?.ageMonths
        POADocumentType.BANK_STATEMENT -> bankStatement?.ageMonths
        POADocumentType.GOVERNMENT_ISSUED_DOCUMENT -> governmentDocument?.ageMonths
    }

    /**
     * The output order is fixed as utility bill, bank statement, government document. For example,
     * if only the bank statement is enabled, the result is [BANK_STATEMENT].
     */
    fun enabledDocumentTypes(): List<POADocumentType> = buildList {
        if (utilityBill?.enabled == true) add(POADocumentType.UTILITY_BILL)
        if (bankStatement?.enabled == true) add(POADocumentType.BANK_STATEMENT)
        if (governmentDocument?.enabled == true) add(POADocumentType.GOVERNMENT_ISSUED_DOCUMENT)
    }

    /**
     * Comparing with == true makes a missing slot count as disabled instead of throwing.
     */
    fun isEnabled(type: POADocumentType): Boolean = when (type) {
        POADocumentType.UTILITY_BILL -> utilityBill?.enabled == true
        POADocumentType.BANK_STATEMENT -> bankStatement?.enabled == true
        POADocumentType.GOVERNMENT_ISSUED_DOCUMENT -> governmentDocument?.enabled == true
    }

    companion object {
        /**
         * Each slot goes through PoaDocumentDetails.from even when it is null, so that method
         * decides what a missing raw slot becomes.
         */
        fun from(raw: CountryPoaDocumentsRaw): CountryPoaDocuments = CountryPoaDocuments(
            utilityBill = PoaDocumentDetails.from(raw.utilityBill),
            bankStatement = PoaDocumentDetails.from(raw.bankStatement),
            governmentDocument = PoaDocumentDetails.from(raw.governmentDocument)
        )
    }
}
