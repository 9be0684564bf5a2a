package me.didit.sdk.models.session

/**
 * Phone number data from the SDK.
 */
data class PhoneNumberData(
    var countryCode: String = "",
    var callingCode: String = "", // Without the leading +
    var number: String = ""
) {
    /**
     * Returns the phone number as "+<calling code> <number>".
     */
    val displayValue: String
        get() = "+$callingCode $number"

    /**
     * Whether the number is blank.
     */
    val isEmpty: Boolean
        get() = number.trim().isEmpty()

    /**
     * Prints the raw fields; displayValue for callingCode "34" and number "612345678" would be
     * "+34 612345678".
     */
    override fun toString(): String {
        return "PhoneNumberData(countryCode=$countryCode, callingCode=$callingCode, number=$number)"
    }
}
