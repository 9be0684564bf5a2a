/*
 * Checks questionnaire answers and collects typed errors for the ones that fail.
 * validateQuestionnaire computes the visible node ids from the graph once, then runs
 * validateSection for each section. validateSection skips display-only and hidden questions and
 * calls validateQuestion with the answer stored under the question's uuid. validateQuestion first
 * decides whether the question is required, then runs format checks by type through the email,
 * phone and address helpers. Localized messages come from the supplied Context.
 */
package me.didit.sdk.features.questionnaire.utils

import android.content.Context
import me.didit.sdk.R
import me.didit.sdk.core.utils.PhoneValidator
import me.didit.sdk.models.session.AddressData
import me.didit.sdk.models.session.PhoneNumberData
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.Questionnaire
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireGraph
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.QuestionnaireSection

internal object QuestionnaireValidator {

    fun isValidEmail(email: String): Boolean {
        val trimmed = email.trim()
        if (trimmed.isEmpty()) return false
        return EMAIL_PATTERN.matches(trimmed)
    }

    /**
     * The digit count ignores formatting, so "+1 (55)" keeps only "155", and with three digits it
     * is rejected before PhoneValidator runs. PhoneValidator still receives the raw number, not
     * the stripped digits.
     */
    fun isValidPhone(phone: PhoneNumberData): Boolean {
        val digits = phone.number.replace(Regex("[^0-9]"), "")
        if (digits.isEmpty()) return false
        if (digits.length < 4) return false
        return PhoneValidator.validate(phone.number, phone.callingCode)
    }

    /**
     * Returns the label of the first blank field, checked in the order street, city, state, postal
     * code, country, or null when all are filled. Whitespace-only values count as blank.
     */
    fun validateAddress(address: AddressData, context: Context): String? {
        if (address.street.trim().isEmpty()) {
            return context.getString(R.string.questionnaire_address_street)
        }
        if (address.city.trim().isEmpty()) {
            return context.getString(R.string.questionnaire_address_city)
        }
        if (address.state.trim().isEmpty()) {
            return context.getString(R.string.questionnaire_address_state)
        }
        if (address.postalCode.trim().isEmpty()) {
            return context.getString(R.string.questionnaire_address_postal_code)
        }
        if (address.country.trim().isEmpty()) {
            return context.getString(R.string.questionnaire_address_country)
        }
        return null
    }

    /**
     * Validates a single question.
     * [allAnswers] is needed to evaluate required_if.
     */
    fun validateQuestion(
        question: QuestionnaireQuestion,
        value: QuestionnaireAnswerValue?,
        allAnswers: Map<String, QuestionnaireAnswerValue>,
        context: Context,
    ): QuestionnaireValidationError? {
        // Display-only items never produce an error, even if flagged as required.
        if (question.type.isDisplayOnly) return null

        // Required-ness can depend on other answers through requiredIf, which is why the full
        // answer map is passed in.
        val required = ConditionEvaluator.isFieldRequired(
            question.isRequired,
            question.requiredIf,
            allAnswers,
        )

        val isEmpty = value == null || value.isEmpty

        if (required && isEmpty) {
            return QuestionnaireValidationError.Required(question.title)
        }

        // An empty optional answer is accepted without format checks. This also lets the compiler
        // treat value as non-null below.
        if (value == null || value.isEmpty) return null

        return when (question.type) {
            QuestionType.EMAIL -> {
                if (value is QuestionnaireAnswerValue.Text) {
                    val trimmed = value.value.trim()
                    if (trimmed.isNotEmpty() && !isValidEmail(trimmed)) {
                        QuestionnaireValidationError.InvalidEmail
                    } else {
                        null
                    }
                } else {
                    null
                }
            }

            QuestionType.PHONE -> {
                if (value is QuestionnaireAnswerValue.Phone && !value.value.isEmpty) {
                    if (!isValidPhone(value.value)) {
                        QuestionnaireValidationError.InvalidPhoneNumber
                    } else {
                        null
                    }
                } else {
                    null
                }
            }

            QuestionType.ADDRESS -> {
                // Address parts are only enforced when the question is required, so a partly
                // filled optional address passes.
                if (value is QuestionnaireAnswerValue.Address && required) {
                    validateAddress(value.value, context)?.let {
                        QuestionnaireValidationError.InvalidAddress(it)
                    }
                } else {
                    null
                }
            }

            QuestionType.SINGLE_CHOICE, QuestionType.DROPDOWN -> {
                if (value is QuestionnaireAnswerValue.SingleChoice) {
                    // A value that matches no listed choice is not an error here; only a matched
                    // choice with requiresTextInput needs additionalText.
                    val choice = question.choices?.find { it.value == value.value }
                    if (choice?.requiresTextInput == true) {
                        val text = value.additionalText?.trim()
                        if (text.isNullOrEmpty()) {
                            QuestionnaireValidationError.MissingAdditionalText(question.title)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
            }

            QuestionType.MULTIPLE_CHOICE -> {
                // All selected choices share one additionalText, so the first selected choice that
                // requires text and finds it blank returns straight from the function.
                if (value is QuestionnaireAnswerValue.MultipleChoice && !question.choices.isNullOrEmpty()) {
                    val selected = question.choices.filter { it.value in value.values }
                    for (choice in selected) {
                        if (choice.requiresTextInput) {
                            val text = value.additionalText?.trim()
                            if (text.isNullOrEmpty()) {
                                return QuestionnaireValidationError.MissingAdditionalText(question.title)
                            }
                        }
                    }
                    null
                } else {
                    null
                }
            }

            QuestionType.CONSENT -> {
                // Only a stored true satisfies a required consent. A false value, or any other
                // answer type, gives the same Required error as an empty answer.
                if (required) {
                    when (value) {
                        is QuestionnaireAnswerValue.BooleanValue -> {
                            if (!value.value) {
                                QuestionnaireValidationError.Required(question.title)
                            } else null
                        }
                        else -> QuestionnaireValidationError.Required(question.title)
                    }
                } else null
            }

            else -> null
        }
    }

    /**
     * Validates every visible question of the questionnaire.
     */
    fun validateQuestionnaire(
        questionnaire: Questionnaire,
        answers: Map<String, QuestionnaireAnswerValue>,
        context: Context,
    ): List<QuestionnaireValidationError> {
        val errors = mutableListOf<QuestionnaireValidationError>()
        // Null when the questionnaire has no graph. Visibility then falls to ConditionEvaluator's
        // per-question rules, and the set is computed once rather than once per section.
        val visibleNodeIds = questionnaire.graph?.let { g ->
            ConditionEvaluator.getVisibleNodeIds(g, answers)
        }

        for (section in questionnaire.sections) {
            errors.addAll(
                validateSection(
                    section,
                    answers,
                    questionnaire.graph,
                    visibleNodeIds,
                    context,
                )
            )
        }

        return errors
    }

    /**
     * Validates only the visible questions of a section.
     */
    fun validateSection(
        section: QuestionnaireSection,
        answers: Map<String, QuestionnaireAnswerValue>,
        graph: QuestionnaireGraph? = null,
        visibleNodeIds: Set<String>? = null,
        context: Context,
    ): List<QuestionnaireValidationError> {
        val errors = mutableListOf<QuestionnaireValidationError>()
        for (question in section.items) {
            if (question.type.isDisplayOnly) continue
            // Hidden questions are skipped, so answers left behind by questions that were later
            // hidden do not block submission.
            if (!ConditionEvaluator.isQuestionVisible(question, graph, answers, visibleNodeIds)) continue
            // A question with no entry in the map gets a null value, which turns into Required
            // when the question is required.
            validateQuestion(question, answers[question.uuid], answers, context)?.let {
                errors.add(it)
            }
        }
        return errors
    }

    private val EMAIL_PATTERN = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}".toRegex()
}
