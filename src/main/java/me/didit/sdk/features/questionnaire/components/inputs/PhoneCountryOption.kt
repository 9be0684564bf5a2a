package me.didit.sdk.features.questionnaire.components.inputs

private data class PhoneCountryOption(
    val code: String,
    val callingCode: String,
    val dropdownLabel: String,
)
