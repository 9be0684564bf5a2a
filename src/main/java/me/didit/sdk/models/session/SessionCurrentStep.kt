package me.didit.sdk.models.session

/**
 * The session's current step, as the server names it.
 * The flow dispatches on the ordinal, so the declaration order is fixed.
 */
enum class SessionCurrentStep(val value: String) {
    /**
     * Ordinals run 0 to 22 in this order, and VerificationFlowStateContent matches on those
     * numbers, so inserting or moving an entry changes the screen a step gets.
     */
    OCR("OCR"),
    OCR_BACK("OCR_BACK"),
    NFC("NFC"),
    FACE("FACE"),
    LIVENESS("LIVENESS"),
    FACE_MATCH("FACE_MATCH"),
    AGE_ESTIMATION("AGE_ESTIMATION"),
    PHONE("PHONE"),
    PHONE_VERIFICATION("PHONE_VERIFICATION"),
    EMAIL("EMAIL"),
    EMAIL_VERIFICATION("EMAIL_VERIFICATION"),
    PROOF_OF_ADDRESS("PROOF_OF_ADDRESS"),
    DOCUMENT_AI("DOCUMENT_AI"),
    QUESTIONNAIRE("QUESTIONNAIRE"),
    FINISHED("FINISHED"),
    UNKNOWN("UNKNOWN"),
    KYB_REGISTRY("KYB_REGISTRY"),
    KYB_COMPANY_AML("KYB_COMPANY_AML"),
    KYB_DOCUMENTS("KYB_DOCUMENTS"),
    KYB_KEY_PEOPLE("KYB_KEY_PEOPLE"),

    // Processed by the backend alone: nothing for the user to do
    DATABASE_VALIDATION("DATABASE_VALIDATION"),
    AML("AML"),
    IP_ANALYSIS("IP_ANALYSIS");

    val isBackendOnly: Boolean
        get() = this == DATABASE_VALIDATION || this == AML || this == IP_ANALYSIS

    val isKybStep: Boolean
        get() = this == KYB_REGISTRY || this == KYB_COMPANY_AML || this == KYB_DOCUMENTS || this == KYB_KEY_PEOPLE

    companion object {
        /**
         * Exact, case-sensitive match on value; any string not listed here gives UNKNOWN.
         */
        fun from(value: String): SessionCurrentStep = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
