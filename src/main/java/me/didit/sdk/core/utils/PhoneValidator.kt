package me.didit.sdk.core.utils

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

/**
 * Phone number validation and formatting for a national number and its country calling code
 * (without the leading +), backed by libphonenumber.
 */
object PhoneValidator {

    private val util: PhoneNumberUtil = PhoneNumberUtil.getInstance()

    /**
     * Keeps only digits, so a "+", spaces, dashes and brackets are dropped.
     */
    private fun digits(value: String): String = value.filter { it.isDigit() }

    /**
     * Null when either part has no digits or libphonenumber rejects the combined number.
     */
    private fun parse(number: String, callingCode: String): Phonenumber.PhoneNumber? {
        val national = digits(number)
        val code = digits(callingCode)
        if (national.isEmpty() || code.isEmpty()) return null
        return try {
            // The leading "+" lets the region be null: the country comes from the calling code.
            util.parse("+$code$national", null)
        } catch (_: NumberParseException) {
            null
        }
    }

    /** Whether the number is a valid phone number of the country with this calling code. */
    fun validate(number: String, callingCode: String): Boolean {
        // Unparsable input is invalid; a number that parses can still be invalid for that country.
        val parsed = parse(number, callingCode) ?: return false
        return util.isValidNumber(parsed)
    }

    /** International display form, e.g. "+34 612 34 56 78"; "+<code> <number>" when it does not parse. */
    fun formatForDisplay(number: String, callingCode: String): String {
        // Fallback example: code "34" with a blank number gives "+34", because the trailing space
        // is trimmed.
        val parsed = parse(number, callingCode)
            ?: return "+${digits(callingCode)} ${number.trim()}".trim()
        return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
    }

    /** E.164 form sent to the API, e.g. "+34612345678". */
    fun formatForAPI(number: String, callingCode: String): String {
        // Fallback joins digits only: code "34" and number "12" give "+3412".
        val parsed = parse(number, callingCode) ?: return "+${digits(callingCode)}${digits(number)}"
        return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164)
    }
}
