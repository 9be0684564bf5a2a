/*
 * Holds one country's settings for each identity-document type and answers which types are
 * enabled. from converts every raw entry through DocumentDetails.from. details maps a DocumentType
 * to its field, and isEnabled and enabledDocumentTypes are built on that lookup, so they all agree
 * on which field belongs to which type.
 */
package me.didit.sdk.models.session

import me.didit.sdk.models.DocumentType

/**
 * Identity-document settings of one country, per document type.
 */
data class CountryDocuments(
    val passport: DocumentDetails?,
    val driversLicense: DocumentDetails?,
    val idCard: DocumentDetails?,
    val residencePermit: DocumentDetails?,
    val healthInsuranceCard: DocumentDetails?,
    val taxCard: DocumentDetails?,
    val socialSecurityCard: DocumentDetails?
) {
    /**
     * The when covers every DocumentType with no else branch, so a new type added to the enum will
     * not compile until it gets a field here.
     */
    fun details(type: DocumentType): DocumentDetails? = when (type) {
        DocumentType.PASSPORT -> passport
        DocumentType.DRIVERS_LICENSE -> driversLicense
        DocumentType.ID_CARD -> idCard
        DocumentType.RESIDENCE_PERMIT -> residencePermit
        DocumentType.HEALTH_INSURANCE_CARD -> healthInsuranceCard
        DocumentType.TAX_CARD -> taxCard
        DocumentType.SOCIAL_SECURITY_CARD -> socialSecurityCard
    }

    /** The enabled document types, in [DocumentType] order. */
    fun enabledDocumentTypes(): List<DocumentType> = DocumentType.entries.filter { isEnabled(it) }

    /**
     * A type counts as disabled when its details are null or when enabled is anything other than
     * true.
     */
    fun isEnabled(type: DocumentType): Boolean = details(type)?.enabled == true

    companion object {
        /**
         * Each document type is converted separately, so a missing raw entry leaves only that type
         * null.
         */
        fun from(raw: CountryDocumentsRaw): CountryDocuments = CountryDocuments(
            passport = DocumentDetails.from(raw.passport),
            driversLicense = DocumentDetails.from(raw.driversLicense),
            idCard = DocumentDetails.from(raw.idCard),
            residencePermit = DocumentDetails.from(raw.residencePermit),
            healthInsuranceCard = DocumentDetails.from(raw.healthInsuranceCard),
            taxCard = DocumentDetails.from(raw.taxCard),
            socialSecurityCard = DocumentDetails.from(raw.socialSecurityCard)
        )
    }
}
