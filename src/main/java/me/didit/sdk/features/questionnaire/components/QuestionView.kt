/*
 * Maps one questionnaire question to its input composable, reading the current answer from the
 * coordinator and writing every edit back through coordinator.updateAnswer under the question's
 * uuid. The stored answer is narrowed with a safe cast to the variant each question type expects,
 * so a missing or mismatched answer falls back to a blank default instead of throwing. A title
 * label with a required marker sits above the input unless shouldShowLabel excludes the type. No
 * value is kept locally: each input shows only what getAnswer returns on the next recomposition.
 */
package me.didit.sdk.features.questionnaire.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonSkippableComposable
import androidx.compose.ui.Modifier

import java.util.Locale

import me.didit.sdk.features.questionnaire.QuestionnaireCoordinator
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireAddressInput
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireConsent
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireCountrySelect
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireDatePicker
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireDropdown
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireFileUpload
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireHeading
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireMultipleChoice
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireNumberInput
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnairePhoneInput
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireSeparator
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireSingleChoice
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireTextArea
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireTextField
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireTimePicker
import me.didit.sdk.models.session.AddressData
import me.didit.sdk.models.session.PhoneNumberData
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Renders a single questionnaire question.
 */
@NonSkippableComposable // it reads the answer from the coordinator: it recomposes with its parent, as the coordinator is unstable
@Composable
internal fun QuestionView(
    question: QuestionnaireQuestion,
    coordinator: QuestionnaireCoordinator,
) {
    // A null from getAnswer means there is no answer yet and becomes Empty; no cast below matches
    // Empty, so each branch uses its own blank default.
    val answer = coordinator.getAnswer(question.uuid) ?: QuestionnaireAnswerValue.Empty
    // Required status comes from the coordinator, not from the question. The same flag drives both
    // the label marker and the consent input.
    val isRequired = coordinator.isQuestionRequired(question)

    // Paragraphs get 2.dp of vertical padding instead of spacingMD, so their body text sits closer
    // to neighbouring questions.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = if (question.type == QuestionType.PARAGRAPH) 2.dp else DiditDimensions.spacingMD),
    ) {
        // Title label (hidden for types that render their own text or none)
        if (shouldShowLabel(question.type)) {
            val label = buildAnnotatedString {
                // Uppercasing uses the device's default locale, so casing follows that locale's
                // rules. For example, "i" becomes "İ" under a Turkish locale.
                append(question.title.uppercase(Locale.getDefault()))
                // The " *" marker goes in its own span, so only the asterisk takes the span colour
                // while the title keeps the colour passed to Text.
                if (isRequired) {
                    withStyle(SpanStyle(color = Color(0xFFEF4444))) {
                        append(" *")
                    }
                }
            }
            Text(
                text = label,
                style = DiditTypography.caption,
                color = ThemeManager.surface1,
                modifier = Modifier.padding(start = 8.dp),
            )
            // The spacer lives inside the label branch, so types without a label start right at
            // the column's padding.
            Spacer(Modifier.height(DiditDimensions.spacingMD))
        }

        // Render specific question type
        when (question.type) {
            QuestionType.SHORT_TEXT, QuestionType.EMAIL -> {
                // SHORT_TEXT and EMAIL share one text field and one Text answer variant; the exact
                // type still reaches the field through question.
                val value = (answer as? QuestionnaireAnswerValue.Text)?.value ?: ""
                QuestionnaireTextField(
                    question = question,
                    text = value,
                    onTextChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Text(it)) },
                )
            }

            // LONG_TEXT stores the same Text variant as short text and differs only in using the
            // text area.
            QuestionType.LONG_TEXT -> {
                val value = (answer as? QuestionnaireAnswerValue.Text)?.value ?: ""
                QuestionnaireTextArea(
                    question = question,
                    text = value,
                    onTextChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Text(it)) },
                )
            }

            // The paragraph's title is its content, shown as body text instead of a label. This
            // branch never writes an answer.
            QuestionType.PARAGRAPH -> {
                Text(
                    text = question.title,
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            QuestionType.NUMBER -> {
                // Without a Number answer, value stays null and the input receives nothing to
                // display.
                val value = (answer as? QuestionnaireAnswerValue.Number)?.value
                QuestionnaireNumberInput(
                    question = question,
                    value = value,
                    onValueChange = {
                        if (it != null) {
                            coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Number(it))
                        } else {
                            coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Empty)
                        }
                    },
                )
            }

            QuestionType.DROPDOWN -> {
                // Both callbacks rebuild the whole SingleChoice from `single` as read in this
                // composition. A new selection keeps the current extraText, and a text edit keeps
                // the current selection, with empty text stored as null. For example, with
                // SingleChoice("a", "x"), choosing "b" stores SingleChoice("b", "x"), and clearing
                // the text stores SingleChoice("a", null).
                val single = answer as? QuestionnaireAnswerValue.SingleChoice
                QuestionnaireDropdown(
                    question = question,
                    selectedValue = single?.value ?: "",
                    additionalText = single?.extraText ?: "",
                    onValueChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.SingleChoice(it, single?.extraText)) },
                    onAdditionalTextChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.SingleChoice(single?.value ?: "", it.ifEmpty { null })) },
                )
            }

            // This follows the same rebuild rules as the dropdown branch above. With no prior
            // answer, a text edit stores an empty selected value alongside the text.
            QuestionType.SINGLE_CHOICE -> {
                val single = answer as? QuestionnaireAnswerValue.SingleChoice
                QuestionnaireSingleChoice(
                    question = question,
                    selectedValue = single?.value ?: "",
                    additionalText = single?.extraText ?: "",
                    onValueChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.SingleChoice(it, single?.extraText)) },
                    onAdditionalTextChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.SingleChoice(single?.value ?: "", it.ifEmpty { null })) },
                )
            }

            QuestionType.MULTIPLE_CHOICE -> {
                // Selections and extra text are paired in the same way as for single choice. With
                // no prior answer, typing extra text stores MultipleChoice(emptyList(), text).
                val multi = answer as? QuestionnaireAnswerValue.MultipleChoice
                QuestionnaireMultipleChoice(
                    question = question,
                    selectedValues = multi?.values ?: emptyList(),
                    additionalText = multi?.extraText ?: "",
                    onValuesChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.MultipleChoice(it, multi?.extraText)) },
                    onAdditionalTextChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.MultipleChoice(multi?.values ?: emptyList(), it.ifEmpty { null })) },
                )
            }

            QuestionType.PHONE -> {
                // Without a Phone answer, the input starts from the fixed PhoneNumberData("US",
                // "1", ""). That default is only displayed and is not written until the input
                // reports a change.
                val phone = answer as? QuestionnaireAnswerValue.Phone
                QuestionnairePhoneInput(
                    question = question,
                    phone = phone?.value ?: PhoneNumberData("US", "1", ""),
                    onPhoneChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Phone(it)) },
                )
            }

            // Dates pass through as plain Text strings in both directions, so their format is
            // whatever QuestionnaireDatePicker produces and accepts.
            QuestionType.DATE_PICKER -> {
                val value = (answer as? QuestionnaireAnswerValue.Text)?.value ?: ""
                QuestionnaireDatePicker(
                    question = question,
                    dateString = value,
                    onDateChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Text(it)) },
                )
            }

            // Times follow the same rule as dates: a Text string owned in format by
            // QuestionnaireTimePicker.
            QuestionType.TIME -> {
                val value = (answer as? QuestionnaireAnswerValue.Text)?.value ?: ""
                QuestionnaireTimePicker(
                    question = question,
                    timeString = value,
                    onTimeChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Text(it)) },
                )
            }

            // The country is stored as a Text string holding the value the select reports as
            // selectedCountryCode. An empty string means nothing is chosen.
            QuestionType.COUNTRY -> {
                val value = (answer as? QuestionnaireAnswerValue.Text)?.value ?: ""
                QuestionnaireCountrySelect(
                    question = question,
                    selectedCountryCode = value,
                    onCountryChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Text(it)) },
                )
            }

            // AddressData.EMPTY is shown when no Address answer exists. Each change replaces the
            // whole stored address with the one the input reports.
            QuestionType.ADDRESS -> {
                val addr = answer as? QuestionnaireAnswerValue.Address
                QuestionnaireAddressInput(
                    question = question,
                    address = addr?.value ?: AddressData.EMPTY,
                    onAddressChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Address(it)) },
                )
            }

            // IMAGE and FILE_UPLOAD share one upload input. Each change stores the full new list,
            // replacing the previous one rather than appending.
            QuestionType.IMAGE, QuestionType.FILE_UPLOAD -> {
                val files = (answer as? QuestionnaireAnswerValue.Files)?.value ?: emptyList()
                QuestionnaireFileUpload(
                    question = question,
                    files = files,
                    onFilesChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.Files(it)) },
                )
            }

            QuestionType.SEPARATOR -> {
                QuestionnaireSeparator()
            }

            // The separator and both heading types are display-only and never call updateAnswer.
            QuestionType.HEADING, QuestionType.SECTION_HEADER -> {
                QuestionnaireHeading(question = question)
            }

            QuestionType.CONSENT -> {
                // Consent shows as unchecked when no BooleanValue is stored. It receives
                // isRequired directly because shouldShowLabel hides the shared label for CONSENT,
                // so this is the only path by which its required flag reaches the screen.
                val boolVal = (answer as? QuestionnaireAnswerValue.BooleanValue)?.value ?: false
                QuestionnaireConsent(
                    question = question,
                    isChecked = boolVal,
                    isRequired = isRequired,
                    onCheckedChange = { coordinator.updateAnswer(question.uuid, QuestionnaireAnswerValue.BooleanValue(it)) },
                )
            }

            else -> {
                // Unsupported type — skip
            }
        }
    }
}

/**
 * Hides the title label for types that render their own text or have no label.
 */
private fun shouldShowLabel(type: QuestionType): Boolean = when (type) {
    // This list must match the when branches above: a type listed here loses its title unless its
    // own branch renders text. Unknown types fall through to true, so an unsupported type still
    // shows its uppercased title label above an empty body.
    QuestionType.PARAGRAPH,
    QuestionType.CONSENT,
    QuestionType.SEPARATOR,
    QuestionType.HEADING,
    QuestionType.SECTION_HEADER,
    -> false
    else -> true
}
