/*
 * Data class that pairs a country code with its calling code and dropdown label.
 */
package me.didit.sdk.features.questionnaire.components.inputs

internal data class PhoneCountryOption(
    val code: String,
    val callingCode: String,
    val dropdownLabel: String,
)
