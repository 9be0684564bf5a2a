/*
 * Maps feature strings to enum entries and gives each entry an icon name, a label and a visibility
 * flag for the UI. In parseFeatures, each string goes through fromValue, and displayFeature folds
 * alias entries onto a parent. isUIVisible then drops checks that are not shown, and a seen-set
 * removes repeats while keeping first-seen order. The when blocks in iconName, label and
 * isUIVisible list every entry without an else branch, so a new entry must be added to all three.
 */
package me.didit.sdk.ui.flow

/**
 * All verification feature types supported by the SDK.
 */
enum class FeatureType(val value: String) {
    /**
     * This is the one entry whose value differs from its name; fromValue matches on value, so
     * "OCR" resolves here and "ID_VERIFICATION" resolves to nothing.
     */
    ID_VERIFICATION("OCR"),
    NFC("NFC"),
    LIVENESS("LIVENESS"),
    PHONE_VERIFICATION("PHONE_VERIFICATION"),
    EMAIL_VERIFICATION("EMAIL_VERIFICATION"),
    PROOF_OF_ADDRESS("PROOF_OF_ADDRESS"),
    DOCUMENT_AI("DOCUMENT_AI"),
    QUESTIONNAIRE("QUESTIONNAIRE"),
    FACE_MATCH("FACE_MATCH"),
    AGE_ESTIMATION("AGE_ESTIMATION"),
    DATABASE_VALIDATION("DATABASE_VALIDATION"),
    AML("AML"),
    IP_ANALYSIS("IP_ANALYSIS"),
    BUSINESS_VERIFICATION("BUSINESS_VERIFICATION"),
    KYB_REGISTRY("KYB_REGISTRY"),
    KYB_COMPANY_AML("KYB_COMPANY_AML"),
    KYB_DOCUMENTS("KYB_DOCUMENTS"),
    /**
     * Keep BUSINESS_VERIFICATION through KYB_KEY_PEOPLE together in this order: isKybRelated tests
     * the ordinal range between them, so an entry inserted inside that block becomes KYB-related.
     */
    KYB_KEY_PEOPLE("KYB_KEY_PEOPLE"),

    // Simplified card aliases — map to their parent UI types
    FACE("FACE"),
    PHONE("PHONE"),
    EMAIL("EMAIL");

    /**
     * Maps simplified aliases to their parent display type.
     */
    val displayFeature: FeatureType
        get() = when (this) {
            FACE -> LIVENESS
            PHONE -> PHONE_VERIFICATION
            EMAIL -> EMAIL_VERIFICATION
            KYB_COMPANY_AML -> KYB_REGISTRY
            else -> this
        }

    companion object {
        /**
         * A linear scan over entries that returns null for unknown or differently cased strings,
         * which parseFeatures skips.
         */
        fun fromValue(value: String): FeatureType? = entries.firstOrNull { it.value == value }

        /**
         * Parse a list of feature strings into deduplicated FeatureType list:
         * - FACE/PHONE/EMAIL/KYB_COMPANY_AML map to displayFeature
         * - FACE_MATCH is suppressed when LIVENESS or AGE_ESTIMATION is present
         * - DATABASE_VALIDATION, AML, IP_ANALYSIS are filtered (not UI-visible)
         * - Unknown values are skipped
         * - No duplicates
         */
        fun parseFeatures(featureStrings: List<String>): List<FeatureType> {
            val seen = mutableSetOf<String>()
            val result = mutableListOf<FeatureType>()
            // This is computed from the raw strings before the loop, so a LIVENESS listed after
            // FACE_MATCH still suppresses it; the alias "FACE" does not count here.
            val hasFaceFeature = featureStrings.any {
                it == LIVENESS.value || it == AGE_ESTIMATION.value
            }

            for (rawValue in featureStrings) {
                val feature = fromValue(rawValue) ?: continue
                val displayed = feature.displayFeature
                // Aliases never fail this check because displayFeature has already swapped them
                // for visible parents; only DATABASE_VALIDATION, AML and IP_ANALYSIS are dropped.
                if (!displayed.isUIVisible) continue
                // For example, ["FACE_MATCH", "AGE_ESTIMATION"] yields only [AGE_ESTIMATION]; with
                // neither face string present, FACE_MATCH is kept.
                if (displayed == FACE_MATCH && hasFaceFeature) continue
                // Deduplication keys on the parent's value, so ["PHONE", "PHONE_VERIFICATION",
                // "KYB_COMPANY_AML", "KYB_REGISTRY"] yields [PHONE_VERIFICATION, KYB_REGISTRY].
                val canonical = displayed.value
                if (canonical !in seen) {
                    seen.add(canonical)
                    result.add(displayed)
                }
            }

            return result
        }
    }

    /** Icon name for this feature. */
    val iconName: String
        get() = when (this) {
            // Each alias shares its parent's icon, so raw and parsed entries display alike.
            ID_VERIFICATION -> "badge"
            NFC -> "contactless"
            LIVENESS, FACE -> "face"
            AGE_ESTIMATION -> "calendar_today"
            FACE_MATCH -> "how_to_reg"
            PHONE_VERIFICATION, PHONE -> "phone"
            EMAIL_VERIFICATION, EMAIL -> "email"
            PROOF_OF_ADDRESS -> "home"
            DOCUMENT_AI -> "description"
            QUESTIONNAIRE -> "assignment"
            BUSINESS_VERIFICATION, KYB_REGISTRY, KYB_COMPANY_AML -> "business"
            KYB_DOCUMENTS -> "description"
            KYB_KEY_PEOPLE -> "people"
            DATABASE_VALIDATION, AML, IP_ANALYSIS -> "dns"
        }

    /** Human-readable label. */
    val label: String
        get() = when (this) {
            ID_VERIFICATION -> "ID Verification"
            NFC -> "NFC Verification"
            LIVENESS, FACE -> "Face Verification"
            AGE_ESTIMATION -> "Age Estimation"
            FACE_MATCH -> "Face Match"
            PHONE_VERIFICATION, PHONE -> "Phone Verification"
            EMAIL_VERIFICATION, EMAIL -> "Email Verification"
            PROOF_OF_ADDRESS -> "Proof of Address"
            DOCUMENT_AI -> "Documents"
            QUESTIONNAIRE -> "Questionnaire"
            BUSINESS_VERIFICATION -> "Business Verification"
            KYB_REGISTRY, KYB_COMPANY_AML -> "Company Data"
            KYB_DOCUMENTS -> "Company Documents"
            KYB_KEY_PEOPLE -> "Associated Parties"
            // These three fall back to their raw value as their label; parseFeatures never emits
            // them.
            DATABASE_VALIDATION, AML, IP_ANALYSIS -> value
        }

    /** Whether this feature relates to face capture. */
    val isFaceRelated: Boolean
        get() = this == LIVENESS || this == AGE_ESTIMATION || this == FACE_MATCH || this == FACE

    /** Whether this is a KYB-related feature. */
    val isKybRelated: Boolean
        get() = ordinal in BUSINESS_VERIFICATION.ordinal..KYB_KEY_PEOPLE.ordinal

    /** Whether this feature type is shown in the UI. */
    val isUIVisible: Boolean
        get() = when (this) {
            ID_VERIFICATION, NFC, LIVENESS, AGE_ESTIMATION, FACE_MATCH,
            PHONE_VERIFICATION, EMAIL_VERIFICATION, PROOF_OF_ADDRESS,
            DOCUMENT_AI, QUESTIONNAIRE, BUSINESS_VERIFICATION,
            KYB_REGISTRY, KYB_DOCUMENTS, KYB_KEY_PEOPLE -> true
            DATABASE_VALIDATION, AML, IP_ANALYSIS, FACE, PHONE, EMAIL, KYB_COMPANY_AML -> false
        }
}
