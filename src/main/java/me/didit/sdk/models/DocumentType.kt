/*
 * Defines the document kinds a verification can use, each with a fixed English label, a short code
 * and an API string. Properties derived per entry give whether a back side must be scanned, the
 * icon drawable and the localized name resource. `displayName` can swap the fixed label for a
 * country-specific string resource looked up in the companion's override map. The companion also
 * turns incoming strings back into entries, either leniently (label, code or API string) or
 * strictly (API string only).
 */
package me.didit.sdk.models

import android.content.Context
import android.util.Log
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import java.util.Locale

/**
 * Supported document types for verification.
 */
enum class DocumentType(
    val displayName: String,
    val code: String,
    val apiString: String,
) {
    /**
     * Arguments are in the order label, short code, API string; for every entry the API string is
     * identical to the constant name.
     */
    PASSPORT("Passport", "P", "PASSPORT"),
    ID_CARD("Identity Card", "ID", "ID_CARD"),
    DRIVERS_LICENSE("Driver's License", "DL", "DRIVERS_LICENSE"),
    RESIDENCE_PERMIT("Residence Permit", "RP", "RESIDENCE_PERMIT"),
    HEALTH_INSURANCE_CARD("Health Insurance Card", "HIC", "HEALTH_INSURANCE_CARD"),
    TAX_CARD("Tax Card", "TC", "TAX_CARD"),
    SOCIAL_SECURITY_CARD("Social Security Card", "SSC", "SOCIAL_SECURITY_CARD"),
    ;

    /**
     * Only PASSPORT is single-sided; every other type, including ones added later, reports true
     * unless this check is changed.
     */
    val requiresBackScan: Boolean
        get() = this != PASSPORT

    /**
     * Returns the constructor label unless a country is given, an override exists for that country
     * and type, and a context is supplied. For example, ("mex", ctx) on ID_CARD builds
     * "MEX_ID_CARD", finds it and returns the resource string. ("mex", null) returns "Identity
     * Card", and ("FRA", ctx) also falls back because no FRA key exists.
     */
    fun displayName(country: String?, context: Context? = null): String {
        if (country.isNullOrEmpty()) return displayName
        
        // Locale.ROOT keeps the uppercasing independent of the device locale. The key uses the
        // enum constant name, so map keys must match constant names exactly.
        val key = "${country.uppercase(Locale.ROOT)}_${name}"
        val resId = countryOverrides[key]
        
        // If we have a resource ID and a context, try to resolve the string
        if (resId != null && context != null) {
            // Resolved through the supplied context, so the text follows that context's current
            // locale.
            return context.getString(resId)
        }
        
        return displayName
    }

    val iconResId: Int
        get() = when (this) {
            PASSPORT -> R.drawable.ic_document_passport
            ID_CARD -> R.drawable.ic_document_id_card
            DRIVERS_LICENSE -> R.drawable.ic_document_driving_license
            RESIDENCE_PERMIT -> R.drawable.ic_document_residence_permit
            HEALTH_INSURANCE_CARD -> R.drawable.ic_document_health_insurance
            TAX_CARD -> R.drawable.ic_document_tax_card
            SOCIAL_SECURITY_CARD -> R.drawable.ic_document_tax_card // Shares the tax card icon
        }

    /**
     * Unlike the constructor label, which is a fixed English literal, this resource can be
     * localized.
     */
    val stringResId: Int
        get() = when (this) {
            PASSPORT -> R.string.document_type_passport
            ID_CARD -> R.string.document_type_id_card
            DRIVERS_LICENSE -> R.string.document_type_drivers_license
            RESIDENCE_PERMIT -> R.string.document_type_residence_permit
            HEALTH_INSURANCE_CARD -> R.string.document_type_health_insurance_card
            TAX_CARD -> R.string.document_type_tax_card
            SOCIAL_SECURITY_CARD -> R.string.document_type_social_security_card
        }

    /**
     * Override keys are a three-letter uppercase country code, an underscore and the constant
     * name. Combinations absent from the map use the default label in `displayName`.
     */
    companion object {
        /**
         * Map of (Country_DocumentType) to resource IDs.
         */
        private val countryOverrides = mapOf(
            "ARE_ID_CARD" to R.string.document_type_are_id_card,
            "ARG_ID_CARD" to R.string.document_type_arg_id_card,
            "BLZ_ID_CARD" to R.string.document_type_blz_id_card,
            "BOL_ID_CARD" to R.string.document_type_bol_id_card,
            "BRA_ID_CARD" to R.string.document_type_bra_id_card,
            "CHL_ID_CARD" to R.string.document_type_chl_id_card,
            "COL_ID_CARD" to R.string.document_type_col_id_card,
            "CRI_ID_CARD" to R.string.document_type_cri_id_card,
            "CUB_ID_CARD" to R.string.document_type_cub_id_card,
            "DOM_ID_CARD" to R.string.document_type_dom_id_card,
            "ECU_ID_CARD" to R.string.document_type_ecu_id_card,
            "ESP_ID_CARD" to R.string.document_type_esp_id_card,
            "GTM_ID_CARD" to R.string.document_type_gtm_id_card,
            "HND_ID_CARD" to R.string.document_type_hnd_id_card,
            "HTI_ID_CARD" to R.string.document_type_hti_id_card,
            "IND_ID_CARD" to R.string.document_type_ind_id_card,
            "IDN_ID_CARD" to R.string.document_type_idn_id_card,
            "ITA_ID_CARD" to R.string.document_type_ita_id_card,
            "MEX_ID_CARD" to R.string.document_type_mex_id_card,
            "NIC_ID_CARD" to R.string.document_type_nic_id_card,
            "PAN_ID_CARD" to R.string.document_type_pan_id_card,
            "PER_ID_CARD" to R.string.document_type_per_id_card,
            "PHL_ID_CARD" to R.string.document_type_phl_id_card,
            "POL_ID_CARD" to R.string.document_type_pol_id_card,
            "PRT_ID_CARD" to R.string.document_type_prt_id_card,
            "PRY_ID_CARD" to R.string.document_type_pry_id_card,
            "RUS_ID_CARD" to R.string.document_type_rus_id_card,
            "SGP_ID_CARD" to R.string.document_type_sgp_id_card,
            "SLV_ID_CARD" to R.string.document_type_slv_id_card,
            "TUR_ID_CARD" to R.string.document_type_tur_id_card,
            "URY_ID_CARD" to R.string.document_type_ury_id_card,
            "VEN_ID_CARD" to R.string.document_type_ven_id_card,
            "VNM_ID_CARD" to R.string.document_type_vnm_id_card,
            "ARE_RESIDENCE_PERMIT" to R.string.document_type_are_residence_permit,
            "BOL_RESIDENCE_PERMIT" to R.string.document_type_bol_residence_permit,
            "BRA_RESIDENCE_PERMIT" to R.string.document_type_bra_residence_permit,
            "CHL_RESIDENCE_PERMIT" to R.string.document_type_chl_residence_permit,
            "COL_RESIDENCE_PERMIT" to R.string.document_type_col_residence_permit,
            "CRI_RESIDENCE_PERMIT" to R.string.document_type_cri_residence_permit,
            "CUB_RESIDENCE_PERMIT" to R.string.document_type_cub_residence_permit,
            "DOM_RESIDENCE_PERMIT" to R.string.document_type_dom_residence_permit,
            "ECU_RESIDENCE_PERMIT" to R.string.document_type_ecu_residence_permit,
            "GTM_RESIDENCE_PERMIT" to R.string.document_type_gtm_residence_permit,
            "HND_RESIDENCE_PERMIT" to R.string.document_type_hnd_residence_permit,
            "MEX_RESIDENCE_PERMIT" to R.string.document_type_mex_residence_permit,
            "NIC_RESIDENCE_PERMIT" to R.string.document_type_nic_residence_permit,
            "PAN_RESIDENCE_PERMIT" to R.string.document_type_pan_residence_permit,
            "PER_RESIDENCE_PERMIT" to R.string.document_type_per_residence_permit,
            "PRY_RESIDENCE_PERMIT" to R.string.document_type_pry_residence_permit,
            "SLV_RESIDENCE_PERMIT" to R.string.document_type_slv_residence_permit,
            "VEN_RESIDENCE_PERMIT" to R.string.document_type_ven_residence_permit,
            "BRA_DRIVERS_LICENSE" to R.string.document_type_bra_drivers_license,
            "CUB_DRIVERS_LICENSE" to R.string.document_type_cub_drivers_license,
            "MEX_DRIVERS_LICENSE" to R.string.document_type_mex_drivers_license,
            "RUS_PASSPORT" to R.string.document_type_rus_passport
        )

        /**
         * Get by short code (e.g. "ID").
         */
        fun fromCode(code: String): DocumentType? {
            // Matching is exact and case-sensitive. Because the codes are distinct, at most one
            // entry can match; anything else, such as "id", gives null.
            return entries.find { it.code == code }
        }

        /**
         * Parse document type from API response string.
         * Capable of handling full API strings (e.g. "ID_CARD"), codes (e.g. "ID") and display names (e.g. "Identity Card").
         */
        fun fromApiString(value: String): DocumentType? {
            // 1. Try matching by Display Name
            entries.find { it.displayName == value }?.let { return it }
            
            // 2. Try matching by Code (e.g. "ID", "DL")
            entries.find { it.code == value }?.let { return it }
            
            // 3. Try matching by API String (e.g. "ID_CARD")
            entries.find { it.apiString == value }?.let { return it }
            
            // Reached only when all three exact, case-sensitive passes fail, checked in order:
            // label, then code, then API string. "DL" resolves to DRIVERS_LICENSE in the code
            // pass, while "passport" matches nothing. The warning is emitted only while SdkLogger
            // reports logging as enabled.
            if (SdkLogger.isEnabled()) {
                Log.w("DiditSDK", "Unknown document type: $value")
            }
            // Unknown input is never turned into a default type, so callers must handle null.
            return null
        }

        /**
         * STRICT version of fromApiString - matches only the API string and returns null if no match found.
         * 
         * @param apiString The raw API string (e.g., "PASSPORT")
         */
        fun fromApiStringStrict(apiString: String): DocumentType? {
            // Ignores labels and codes and logs nothing. "ID" gives null here, although
            // `fromApiString` maps it to ID_CARD.
            return entries.find { it.apiString == apiString }
        }
    }
}
