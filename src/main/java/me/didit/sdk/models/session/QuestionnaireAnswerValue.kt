/*
 * Models one questionnaire answer as a closed set of value kinds, each wrapping its own payload,
 * and gives uniform views over them: emptiness, a single string, a list of strings, optional extra
 * text and the map sent for submission. Callers pick a subclass by answer kind, and each derived
 * property and toSubmissionValue then switches on that kind. Files and Empty never produce a
 * submission map, so they yield null there.
 */
package me.didit.sdk.models.session

import me.didit.sdk.core.utils.CountryUtils

sealed class QuestionnaireAnswerValue {
    data class Text(val value: String) : QuestionnaireAnswerValue()
    data class Number(val value: Double) : QuestionnaireAnswerValue()
    data class BooleanValue(val value: Boolean) : QuestionnaireAnswerValue()
    data class Phone(val value: PhoneNumberData) : QuestionnaireAnswerValue()
    data class Address(val value: AddressData) : QuestionnaireAnswerValue()
    data class SingleChoice(val value: String, val extraText: String? = null) : QuestionnaireAnswerValue()
    data class MultipleChoice(val values: List<String>, val extraText: String? = null) : QuestionnaireAnswerValue()
    data class Files(val value: List<QuestionnaireFileInfo>) : QuestionnaireAnswerValue()
    data object Empty : QuestionnaireAnswerValue()

    /**
     * Text counts as empty when it holds only whitespace, so "  " is empty, while Number and
     * BooleanValue never are; Phone and Address defer to their own isEmpty.
     */
    val isEmpty: Boolean get() = when (this) {
        is Text -> value.trim().isEmpty()
        is Number -> false
        is BooleanValue -> false
        is Phone -> value.isEmpty
        is Address -> value.isEmpty
        is SingleChoice -> value.isEmpty()
        is MultipleChoice -> values.isEmpty()
        is Files -> value.isEmpty()
        is Empty -> true
    }

    /**
     * MultipleChoice joins with commas and no spaces, so ["a","b"] gives "a,b"; Number uses
     * Double.toString, so 3 gives "3.0"; Phone, Address, Files and Empty have no string form.
     */
    val stringValue: String? get() = when (this) {
        is Text -> value
        is Number -> value.toString()
        is BooleanValue -> value.toString()
        is SingleChoice -> value
        is MultipleChoice -> values.joinToString(",")
        is Files -> null
        is Phone -> null
        is Address -> null
        is Empty -> null
    }

    /**
     * Single values are wrapped as one-element lists; kinds in the else branch give an empty list.
     */
    val arrayValue: List<String> get() = when (this) {
        is MultipleChoice -> values
        is SingleChoice -> listOf(value)
        is Text -> listOf(value)
        else -> emptyList()
    }

    /**
     * Only the two choice kinds carry extra text; every other kind returns null.
     */
    val additionalText: String? get() = when (this) {
        is SingleChoice -> extraText
        is MultipleChoice -> extraText
        else -> null
    }

    /** Returns the value in API submission format, or null if not submittable via API. */
    fun toSubmissionValue(question: QuestionnaireQuestion): Map<String, Any>? = when (this) {
        is Text -> mapOf("value" to value)
        is Number -> mapOf("value" to value)
        is BooleanValue -> mapOf("value" to value)

        // The phone number is sent as a nested object under "value".
        is Phone -> mapOf(
            "value" to mapOf(
                "countryCode" to value.countryCode,
                "callingCode" to value.callingCode,
                "number" to value.number
            )
        )

        is Address -> {
            // Country is converted to alpha-3, falling back to the stored code
            val alpha3Country = CountryUtils.alpha2ToAlpha3(value.country) ?: value.country
            mapOf(
                "value" to mapOf(
                    "street" to value.street,
                    "streetExtraInfo" to value.streetExtraInfo,
                    "city" to value.city,
                    "state" to value.state,
                    "postalCode" to value.postalCode,
                    "country" to alpha3Country
                )
            )
        }

        is SingleChoice -> buildMap {
            put("value", value)
            // The extra text is sent next to the value as "text".
            if (extraText != null) {
                // When extraText is null the "text" key is left out rather than sent as null, so
                // the map holds only "value".
                put("text", extraText)
            }
        }

        is MultipleChoice -> buildMap {
            put("value", this@QuestionnaireAnswerValue.values) // the map builder's own `values` would shadow it
            if (extraText != null) {
                put("text", extraText)
            }
        }

        is Files -> null
        is Empty -> null
    }
}
