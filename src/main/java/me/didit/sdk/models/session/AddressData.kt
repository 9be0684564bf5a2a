/*
 * Mutable address form whose fields all default to empty strings, with checks for whether it is
 * complete or empty.
 */
package me.didit.sdk.models.session

data class AddressData(
    var street: String = "",
    var streetExtraInfo: String = "",
    var city: String = "",
    var state: String = "",
    var postalCode: String = "",
    var country: String = "",
) {
    /**
     * Complete requires every field except streetExtraInfo to be non-blank, and whitespace-only
     * text counts as blank.
     */
    val isComplete: Boolean
        get() = !street.isBlank() && !city.isBlank() && !state.isBlank() && !postalCode.isBlank() && !country.isBlank()

    val isEmpty: Boolean
        get() = street.isBlank() && streetExtraInfo.isBlank() && city.isBlank() && state.isBlank() && postalCode.isBlank() && country.isBlank()

    companion object {
        val EMPTY = AddressData()
    }
}
