/*
 * Turns error strings from a backend into localized text by looking them up in a fixed table of
 * Android string resource pairs. getErrorMessage finds a title in four steps: exact lookup, then a
 * case-insensitive substring search over the table in declaration order, then a generic
 * unknown-error string for inputs shaped like uppercase codes, and finally the input returned
 * unchanged. getErrorDescription does exact lookup only and yields null on a miss. The table is
 * immutable and held by a singleton object, so both methods depend only on their arguments and on
 * the Context used to resolve resources.
 */
package me.didit.sdk.core.utils

import me.didit.sdk.R

/**
 * Centralized mapping for backend error keys to user-friendly titles and descriptions.
 */
object ErrorMapping {
    /**
     * Pairs the resource id of a short title with the resource id of a longer description. Several
     * entries reuse one resource for both, so for those keys the description text repeats the
     * title.
     */
    data class ErrorConfig(
        val titleResId: Int,
        val descriptionResId: Int
    )

    /**
     * Keys are first matched exactly and case-sensitively. Most are uppercase underscore codes,
     * but a few are full English messages, such as "Invalid document" and the three PDF sentences,
     * so human-readable backend text can also be recognised. mapOf keeps insertion order, and that
     * order decides which entry wins in the substring search of getErrorMessage, so moving an
     * entry above another can change results. Several keys share one resource, for example
     * UNABLE_TO_EXTRACT_ISSUE_DATE, FUTURE_ISSUE_DATE and POA_NAME_NOT_DETECTED all resolve to the
     * invalid-document text.
     */
    private val mapping: Map<String, ErrorConfig> = mapOf(
        // Document Extraction Errors
        "COULD_NOT_DETECT_DOCUMENT_TYPE" to ErrorConfig(
            R.string.error_document_type_not_detected,
            R.string.error_document_type_not_detected
        ),
        "COULD_NOT_RECOGNIZE_DOCUMENT" to ErrorConfig(
            R.string.error_data_extraction_failed,
            R.string.error_data_extraction_failed
        ),
        "DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION" to ErrorConfig(R.string.error_document_not_allowed, R.string.error_document_not_allowed),
        "DOCUMENT_EXPIRED" to ErrorConfig(
            R.string.error_document_expired,
            R.string.error_document_expired
        ),
        "INVALID_DOCUMENT_TYPE" to ErrorConfig(R.string.error_invalid_document, R.string.error_invalid_document),
        "Invalid document" to ErrorConfig(R.string.error_invalid_document, R.string.error_invalid_document),
        "BARCODE_NOT_DETECTED" to ErrorConfig(
            R.string.error_barcode_not_detected,
            R.string.error_barcode_not_detected
        ),
        "QR_NOT_DETECTED" to ErrorConfig(
            R.string.error_qr_not_detected,
            R.string.error_qr_not_detected
        ),
        "MRZ_NOT_DETECTED" to ErrorConfig(R.string.error_mrz_not_detected, R.string.error_mrz_not_detected),
        "MRZ_VALIDATION_FAILED" to ErrorConfig(R.string.error_could_not_read_data, R.string.error_could_not_read_data),
        "DOCUMENT_NUMBER_NOT_DETECTED" to ErrorConfig(
            R.string.error_document_number_not_detected,
            R.string.error_document_number_not_detected
        ),
        "INVALID_DATE" to ErrorConfig(R.string.error_invalid_date, R.string.error_invalid_date),
        "UNABLE_TO_EXTRACT_ISSUE_DATE" to ErrorConfig(R.string.error_invalid_document, R.string.error_invalid_document),
        "FUTURE_ISSUE_DATE" to ErrorConfig(R.string.error_invalid_document, R.string.error_invalid_document),
        "PORTRAIT_IMAGE_NOT_DETECTED" to ErrorConfig(
            R.string.error_portrait_not_detected,
            R.string.error_portrait_not_detected
        ),

        // Proof of Address (POA) Errors
        "POA_DOCUMENT_EXPIRED" to ErrorConfig(
            R.string.error_poa_document_expired,
            R.string.error_poa_document_expired_desc
        ),
        "POA_DOCUMENT_NOT_SUPPORTED" to ErrorConfig(
            R.string.error_poa_document_not_supported,
            R.string.error_poa_document_not_supported_desc
        ),
        "POA_DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION" to ErrorConfig(
            R.string.error_poa_document_not_supported,
            R.string.error_poa_document_not_supported_desc
        ),
        "POA_COUNTRY_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_poa_country_mismatch,
            R.string.error_poa_country_mismatch_desc
        ),
        "MISSING_ADDRESS_INFORMATION" to ErrorConfig(
            R.string.error_poa_missing_address,
            R.string.error_poa_missing_address_desc
        ),
        "POA_NAME_NOT_DETECTED" to ErrorConfig(R.string.error_invalid_document, R.string.error_invalid_document),
        "UNSUPPORTED_DOCUMENT_LANGUAGE" to ErrorConfig(
            R.string.error_poa_unsupported_language,
            R.string.error_poa_unsupported_language_desc
        ),

        // Validation Errors
        "IMAGE_TOO_BLURRY" to ErrorConfig(
            R.string.error_image_too_blurry,
            R.string.error_image_too_blurry_desc
        ),
        "IMAGE_TOO_DARK" to ErrorConfig(R.string.error_image_too_dark, R.string.error_image_too_dark_desc),
        "IMAGE_TOO_BRIGHT" to ErrorConfig(R.string.error_image_too_bright, R.string.error_image_too_bright_desc),
        "IMAGE_RESOLUTION_TOO_LOW" to ErrorConfig(
            R.string.error_image_resolution_too_low,
            R.string.error_image_resolution_too_low_desc
        ),
        "DOCUMENT_NOT_FULLY_VISIBLE" to ErrorConfig(
            R.string.error_document_not_fully_visible,
            R.string.error_document_not_fully_visible_desc
        ),
        "IMAGE_QUALITY_TOO_LOW" to ErrorConfig(
            R.string.error_image_quality_too_low,
            R.string.error_image_quality_too_low_desc
        ),
        "FRONT_SIDE_UPLOADED_WHEN_BACK_EXPECTED" to ErrorConfig(R.string.error_wrong_side_scanned, R.string.error_wrong_side_scanned),
        
        // Age Validation Errors
        "MINIMUM_AGE_NOT_MET" to ErrorConfig(
            R.string.error_minimum_age_not_met,
            R.string.error_minimum_age_not_met_desc
        ),
        "MAXIMUM_AGE_EXCEEDED" to ErrorConfig(
            R.string.error_maximum_age_exceeded,
            R.string.error_maximum_age_exceeded_desc
        ),

        // Additional Validation Errors
        "EXPIRATION_DATE_NOT_DETECTED" to ErrorConfig(
            R.string.error_expiration_date_not_detected,
            R.string.error_expiration_date_not_detected_desc
        ),
        "BARCODE_VALIDATION_FAILED" to ErrorConfig(
            R.string.error_barcode_validation_failed,
            R.string.error_barcode_validation_failed_desc
        ),
        "QR_VALIDATION_FAILED" to ErrorConfig(
            R.string.error_qr_validation_failed,
            R.string.error_qr_validation_failed_desc
        ),

        "NAME_NOT_DETECTED" to ErrorConfig(R.string.error_name_not_detected, R.string.error_name_not_detected_desc),
        "DATE_OF_BIRTH_NOT_DETECTED" to ErrorConfig(
            R.string.error_date_of_birth_not_detected,
            R.string.error_date_of_birth_not_detected_desc
        ),
        "DOCUMENT_SIDES_MISMATCH" to ErrorConfig(
            R.string.error_document_sides_mismatch,
            R.string.error_document_sides_mismatch_desc
        ),

        // Document vs Provided Data Errors
        "FULL_NAME_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_full_name_mismatch,
            R.string.error_full_name_mismatch_desc
        ),
        "GENDER_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_gender_mismatch,
            R.string.error_gender_mismatch_desc
        ),
        "DOB_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_dob_mismatch,
            R.string.error_dob_mismatch_desc
        ),
        "COUNTRY_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_country_mismatch,
            R.string.error_country_mismatch_desc
        ),
        "NATIONALITY_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_nationality_mismatch,
            R.string.error_nationality_mismatch_desc
        ),
        "IDENTIFICATION_NUMBER_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_id_number_mismatch,
            R.string.error_id_number_mismatch_desc
        ),

        // Face & Biometric Errors
        "LOW_LIVENESS_SCORE" to ErrorConfig(
            R.string.error_low_liveness_score,
            R.string.error_low_liveness_score_desc
        ),
        "NO_FACE_DETECTED" to ErrorConfig(
            R.string.error_no_face_detected,
            R.string.error_no_face_detected_desc
        ),
        "LOW_FACE_MATCH_SIMILARITY" to ErrorConfig(
            R.string.error_low_face_match,
            R.string.error_low_face_match_desc
        ),
        "LOW_FACE_QUALITY" to ErrorConfig(
            R.string.error_low_face_quality,
            R.string.error_low_face_quality_desc
        ),
        "HIGH_FACE_OCCLUSION" to ErrorConfig(
            R.string.error_high_face_occlusion,
            R.string.error_high_face_occlusion_desc
        ),

        // Fraud & Security Errors
        "SCREEN_CAPTURE_DETECTED" to ErrorConfig(
            R.string.error_screen_capture_detected,
            R.string.error_screen_capture_detected_desc
        ),
        "PRINTED_COPY_DETECTED" to ErrorConfig(
            R.string.error_printed_copy_detected,
            R.string.error_printed_copy_detected_desc
        ),
        "PORTRAIT_MANIPULATION_DETECTED" to ErrorConfig(
            R.string.error_portrait_manipulation,
            R.string.error_portrait_manipulation_desc
        ),
        "NAME_MISMATCH_WITH_PROVIDED" to ErrorConfig(
            R.string.error_name_mismatch,
            R.string.error_name_mismatch_desc
        ),
        "POOR_DOCUMENT_QUALITY" to ErrorConfig(
            R.string.error_poor_document_quality,
            R.string.error_poor_document_quality_desc
        ),
        "DISPOSABLE_NUMBER_DETECTED" to ErrorConfig(
            R.string.error_disposable_number,
            R.string.error_disposable_number_desc
        ),
        "VOIP_NUMBER_DETECTED" to ErrorConfig(
            R.string.error_voip_number,
            R.string.error_voip_number_desc
        ),
        "VERIFICATION_CODE_ATTEMPTS_EXCEEDED" to ErrorConfig(
            R.string.error_verification_code_attempts,
            R.string.error_verification_code_attempts_desc
        ),
        "DISPOSABLE_EMAIL_DETECTED" to ErrorConfig(
            R.string.error_disposable_email,
            R.string.error_disposable_email_desc
        ),
        "BREACHED_EMAIL_DETECTED" to ErrorConfig(
            R.string.error_breached_email,
            R.string.error_breached_email_desc
        ),

        
        // Internal/Other Errors
        "POSSIBLE_MATCH_FOUND" to ErrorConfig(
            R.string.error_possible_match_found,
            R.string.error_possible_match_found_desc
        ),
        "PRIVATE_NETWORK_DETECTED" to ErrorConfig(
            R.string.error_private_network,
            R.string.error_private_network_desc
        ),

        "COUNTRY_FROM_DOCUMENT_DOES_NOT_MATCH_COUNTRY_FROM_IP" to ErrorConfig(
            R.string.error_country_ip_mismatch,
            R.string.error_country_ip_mismatch_desc
        ),

        // Fallback
        "DEFAULT" to ErrorConfig(R.string.error_default, R.string.error_default_desc),

        // Cloud PDF / PDF Import Errors
        "We couldn't process your PDF. Please upload another document or a photo instead." to ErrorConfig(
            R.string.error_pdf_could_not_process,
            R.string.error_pdf_could_not_process
        ),
        "The PDF is encrypted. Please upload a decrypted PDF or a photo instead." to ErrorConfig(
            R.string.error_pdf_encrypted,
            R.string.error_pdf_encrypted
        ),
        "The PDF password is incorrect. Please provide the correct password." to ErrorConfig(
            R.string.error_pdf_password_incorrect,
            R.string.error_pdf_password_incorrect
        )
    )

    /**
     * Accepts a whole string of at least two characters that starts with an uppercase ASCII letter
     * and continues only with uppercase letters, digits or underscores: "SOME_ERROR_9" matches,
     * while "Some error", "A" and "9_CODE" do not.
     */
    private val apiKeyPattern = Regex("^[A-Z][A-Z0-9_]+$")

    /**
     * Checks if the given string looks like a standard API error key (e.g., SOME_ERROR_CODE)
     */
    private fun isApiErrorKey(text: String): Boolean {
        // matches requires the entire text to fit the pattern, so a code embedded in a longer
        // sentence or followed by a space does not count as a key.
        return text.matches(apiKeyPattern)
    }

    /**
     * Retrieves the description for a specific backend error key, resolving RES ID using the given context.
     * Returns null if no description exists for this key.
     */
    fun getErrorDescription(context: android.content.Context, apiErrorKey: String): String? {
        // Only an exact, case-sensitive key hits here; there is no substring search or fallback,
        // so "DATE" yields null even though getErrorMessage would resolve it through INVALID_DATE.
        val config = mapping[apiErrorKey] ?: return null
        // For entries whose descriptionResId equals titleResId, this returns the same text that
        // getErrorMessage gives for the key.
        return context.getString(config.descriptionResId)
    }

    /**
     * Maps a backend error key string to a user-friendly message.
     * Does NOT return the description.
     */
    fun getErrorMessage(context: android.content.Context, apiErrorKey: String): String {
        // Exact lookup runs before the substring search, so POA_DOCUMENT_EXPIRED gets its own
        // title even though it also contains the earlier key DOCUMENT_EXPIRED.
        val config = mapping[apiErrorKey]
        if (config != null) {
            return context.getString(config.titleResId)
        }

        // Fuzzy matching: check if the backend key contains any of our mapped keys or vice-versa.
        for ((key, value) in mapping) {
            // Both sides are uppercased, which makes the search case-insensitive: "invalid
            // document" fails the exact lookup but equals the uppercased "Invalid document" key
            // here. The first entry in table order that contains the input, or is contained by it,
            // wins. For example, "POA_DOCUMENT_EXPIRED_V2" stops at DOCUMENT_EXPIRED, which
            // appears earlier than the POA entry, and "PDF" stops at the first PDF sentence.
            val umSearch = apiErrorKey.uppercase()
            val memberKey = key.uppercase()
            // Every string contains the empty string, so an empty input passes the second test on
            // the first entry and returns the COULD_NOT_DETECT_DOCUMENT_TYPE title. Short inputs
            // match broadly too: "DATE" reaches INVALID_DATE before any later key that mentions
            // dates. The DEFAULT entry takes part like any other key, so an input containing
            // DEFAULT can land on it.
            if (umSearch.contains(memberKey) || memberKey.contains(umSearch)) {
                // A substring hit returns the matched entry's title, the same text an exact lookup
                // of that key would give.
                return context.getString(value.titleResId)
            }
        }

        // If it looks like an API key and wasn't mapped, fallback to Unknown
        if (isApiErrorKey(apiErrorKey)) {
            // Reached only when no entry matched in either direction. An unmatched code such as
            // "SOME_NEW_CODE" gets the generic unknown-error text instead of showing the raw code.
            // Text that fails the pattern, such as a mixed-case sentence from the backend, falls
            // through and is returned unchanged.
            return context.getString(R.string.error_unknown)
        }

        // Final fallback: return the original raw string (e.g., if backend returned a custom human message)
        return apiErrorKey
    }
}
