/*
 * Checks questionnaire logic without a server. `rule` turns a JSON rule into a BranchingRule, and
 * ConditionEvaluator judges it against a fixed answer map. A QuestionnaireCoordinator runs over
 * step data pushed into DiditSdk, whose graph decides which sections and questions the answers
 * reach. QuestionnaireValidator turns each visible answer into messages. Robolectric supplies an
 * Activity, so messages resolve their strings.
 */
package me.didit.sdk.features.questionnaire

import android.app.Activity
import com.google.gson.Gson
import me.didit.sdk.DiditSdk
import me.didit.sdk.features.questionnaire.utils.ConditionEvaluator
import me.didit.sdk.features.questionnaire.utils.QuestionnaireValidator
import me.didit.sdk.models.session.AddressData
import me.didit.sdk.models.session.BranchingRule
import me.didit.sdk.models.session.BranchingRuleRaw
import me.didit.sdk.models.session.PhoneNumberData
import me.didit.sdk.models.session.Questionnaire
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireAnswerValue.BooleanValue
import me.didit.sdk.models.session.QuestionnaireAnswerValue.MultipleChoice
import me.didit.sdk.models.session.QuestionnaireAnswerValue.Number
import me.didit.sdk.models.session.QuestionnaireAnswerValue.SingleChoice
import me.didit.sdk.models.session.QuestionnaireAnswerValue.Text
import me.didit.sdk.models.session.QuestionnaireRaw
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.models.session.SessionStepRaw
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuestionnaireRulesTest {

    private val gson = Gson()

    /**
     * [value] is spliced in as raw JSON, so strings carry their own quotes and numbers, lists and
     * null go bare. For example, rule("count", "greater_than", "\"5\"") parses as {"field":
     * "count", "operator": "greater_than", "value": "5"}.
     */
    private fun rule(field: String, operator: String, value: String) = BranchingRule.from(
        gson.fromJson("""{"field": "$field", "operator": "$operator", "value": $value}""", BranchingRuleRaw::class.java)
    )

    @Test
    fun rulesCompareTheNamedAnswerByTheirOperator() {
        val answers = mapOf(
            "age" to Number(42.0), "count" to Text("7"), "name" to Text("Ada Lovelace"),
            "langs" to MultipleChoice(listOf("kotlin", "java")), "country" to SingleChoice("ES"), "blank" to Text("  "),
        )
        // Each call judges one rule against the fixed answers above.
        fun holds(field: String, operator: String, value: String) = ConditionEvaluator.evaluateRule(rule(field, operator, value), answers)

        // A number answer of 42.0 equals the bare JSON number 42.
        assertTrue(holds("age", "equals", "42"))
        assertTrue(holds("age", "greater_than_or_equals", "42"))
        assertFalse(holds("age", "less_than", "18"))
        // A text answer "7" is compared against the quoted "5".
        assertTrue(holds("count", "greater_than", "\"5\""))
        // "LOVE" is found in "Ada Lovelace", so `contains` ignores case here.
        assertTrue(holds("name", "contains", "\"LOVE\""))
        // The list is written in a different order from the answer, and still counts as equal.
        assertTrue(holds("langs", "equals", """["java", "kotlin"]"""))
        // Holds for the two-item list against 1.
        assertTrue(holds("langs", "greater_than", "1"))
        // `in` and `not_in` test the single choice against the listed values.
        assertTrue(holds("country", "in", """["ES", "PT"]"""))
        assertFalse(holds("country", "not_in", """["ES"]"""))
        // An unanswered or blank field only ever is empty
        assertTrue(holds("missing", "is_empty", "null"))
        assertTrue(holds("blank", "is_empty", "null"))
        // An unanswered field fails `not_equals` too: only the empty checks hold for it.
        assertFalse(holds("missing", "not_equals", "\"x\""))
        // "  " counts as empty, so `is_not_empty` fails.
        assertFalse(holds("blank", "is_not_empty", "null"))
    }

    @Test
    fun theGraphShowsTheSectionsAndQuestionsOnTheAnsweredPath() {
        // Graph path: h1 → start. If start equals "yes" it branches to detail, else it goes to h2.
        // Then h2 → last → bonus, and bonus shows only when last > 10. u3 is required if start is
        // "no" or detail is not empty.
        val raw = gson.fromJson(
            """{"session_id": "s", "current_step": "QUESTIONNAIRE", "status": "In Progress", "features": "QUESTIONNAIRE",
            "questionnaire": {"questionnaire_id": "q", "title": "Q", "languages": ["es"], "default_language": "es", "is_active": true, "sections": [{"items": [
              {"uuid": "u1", "value": "start", "element_type": "SINGLE_CHOICE", "is_required": true, "title": "Start",
               "choices": [{"label": "Yes", "value": "yes"}, {"label": "No", "value": "no"}]},
              {"uuid": "u2", "value": "detail", "element_type": "SHORT_TEXT", "title": "Detail"},
              {"uuid": "u3", "value": "last", "element_type": "NUMBER", "title": "Last",
               "required_if": {"rules": [{"field": "start", "operator": "equals", "value": "no"},
                                         {"field": "detail", "operator": "is_not_empty"}], "logic": "or"}},
              {"uuid": "u4", "value": "bonus", "element_type": "SHORT_TEXT", "title": "Bonus"}]}],
            "graph": {"start_node": "h1", "nodes": {
              "h1": {"element_type": "SECTION_HEADER", "title": {"de": "Anfang", "es": "Inicio"}, "next": "start"},
              "start": {"element_type": "SINGLE_CHOICE", "next": "h2",
                        "branches": [{"rules": [{"field": "start", "operator": "equals", "value": "yes"}], "logic": "and", "goto": "detail"}]},
              "detail": {"element_type": "SHORT_TEXT", "next": "h2"},
              "h2": {"element_type": "SECTION_HEADER", "title": "End", "next": "last"},
              "last": {"element_type": "NUMBER", "next": "bonus"},
              "bonus": {"element_type": "SHORT_TEXT",
                        "condition": {"rules": [{"field": "last", "operator": "greater_than", "value": 10}]}}}}}}""",
            SessionStepRaw::class.java,
        )
        // The coordinator reads its questionnaire from the SDK's step data, so that data is set
        // before `start`.
        DiditSdk.updateSessionStepData(SessionStepData.from(raw))
        val coordinator = QuestionnaireCoordinator()
        coordinator.start()
        // Pairs each reachable section's title with its item titles, in path order.
        fun sections() = coordinator.reachableSections.map { s -> s.title to s.items.map { it.title } }

        // The branching node stops the path until it is answered; a header title falls back to the default language
        assertEquals(listOf("Inicio" to listOf("Start")), sections())
        // With only the first section reachable, it is also the last.
        assertTrue(coordinator.isLastSection)

        // "no" takes no branch, so the path goes start → h2 → last → bonus.
        coordinator.updateAnswer("u1", SingleChoice("no"))
        // Bonus is on the path even though its condition does not hold yet; the path and what
        // shows are separate.
        assertEquals(listOf("Inicio" to listOf("Start"), "End" to listOf("Last", "Bonus")), sections())
        // "yes" takes the branch to detail, which then joins h2.
        coordinator.updateAnswer("u1", SingleChoice("yes"))
        assertEquals(listOf("Inicio" to listOf("Start", "Detail"), "End" to listOf("Last", "Bonus")), sections())

        // `questionsMap` is keyed by uuid.
        val last = coordinator.questionsMap.getValue("u3")
        // start is "yes" and detail is empty, so neither rule of the "or" holds.
        assertFalse(coordinator.isQuestionRequired(last))
        coordinator.updateAnswer("u2", Text("more"))
        // detail is now "more", so `is_not_empty` holds and the "or" makes Last required.
        assertTrue(coordinator.isQuestionRequired(last))

        // The node's own condition hides a question on the path
        coordinator.goNext(Robolectric.buildActivity(Activity::class.java).get())
        // Last is unanswered, so "last greater_than 10" fails and Bonus stays hidden.
        assertEquals(listOf("Last"), coordinator.visibleQuestions.map { it.title })
        // 11 > 10, so Bonus shows.
        coordinator.updateAnswer("u3", Number(11.0))
        assertEquals(listOf("Last", "Bonus"), coordinator.visibleQuestions.map { it.title })
        coordinator.cleanup()
    }

    @Test
    fun validationChecksEachVisibleAnswerAndNamesTheQuestion() {
        val questionnaire = Questionnaire.from(
            gson.fromJson(
                """{"questionnaire_id": "q", "title": "Q", "languages": ["en"], "default_language": "en", "is_active": true,
                "sections": [{"items": [
                  {"uuid": "mail", "value": "mail", "element_type": "EMAIL", "title": "Email"},
                  {"uuid": "tel", "value": "tel", "element_type": "PHONE", "title": "Phone"},
                  {"uuid": "home", "value": "home", "element_type": "ADDRESS", "is_required": true, "title": "Home"},
                  {"uuid": "work", "value": "work", "element_type": "ADDRESS", "title": "Work"},
                  {"uuid": "job", "value": "job", "element_type": "DROPDOWN", "title": "Job",
                   "choices": [{"label": "Other", "value": "other", "requires_text_input": true}]},
                  {"uuid": "langs", "value": "langs", "element_type": "MULTIPLE_CHOICE", "title": "Languages",
                   "choices": [{"label": "Kotlin", "value": "kotlin"}, {"label": "Other", "value": "other", "requires_text_input": true}]},
                  {"uuid": "terms", "value": "terms", "element_type": "CONSENT", "is_required": true, "title": "Terms"},
                  {"uuid": "why", "value": "why", "element_type": "LONG_TEXT", "title": "Why",
                   "required_if": {"rules": [{"field": "job", "operator": "equals", "value": "other"}]}},
                  {"uuid": "hidden", "value": "hidden", "element_type": "SHORT_TEXT", "is_required": true, "title": "Hidden",
                   "condition": {"rules": [{"field": "job", "operator": "is_empty"}]}},
                  {"uuid": "head", "element_type": "HEADING", "is_required": true, "title": "Heading"}]}]}""",
                QuestionnaireRaw::class.java,
            )
        )
        val context = Robolectric.buildActivity(Activity::class.java).get()
        // Each answer breaks one rule, except `work`: an optional address given only a street,
        // which yields no message.
        val answers = mapOf<String, QuestionnaireAnswerValue>(
            "mail" to Text("ada@"),
            "tel" to QuestionnaireAnswerValue.Phone(PhoneNumberData("US", "1", "201")),
            "home" to QuestionnaireAnswerValue.Address(AddressData("1 Main St", "", "Springfield", "", "62701", "US")),
            "work" to QuestionnaireAnswerValue.Address(AddressData(street = "2 Side St")),
            "job" to SingleChoice("other"),
            "langs" to MultipleChoice(listOf("kotlin", "other"), extraText = " "),
            "terms" to BooleanValue(false),
        )
        // Messages come back in question order, resolved with the activity's strings.
        fun messages(answers: Map<String, QuestionnaireAnswerValue>) =
            QuestionnaireValidator.validateQuestionnaire(questionnaire, answers, context).map { it.getMessage(context) }

        // State is "" and reported; street extra info is also "" and is not. The detail answers to
        // job and langs are missing or blank. The consent is false. Why is required because job is
        // "other".
        assertEquals(
            listOf(
                "Please enter a valid email address",
                "Please enter a valid phone number",
                "Please complete the address: State / Province is missing",
                "Please provide the details for \"Job\"",
                "Please provide the details for \"Languages\"",
                "\"Terms\" is required",
                "\"Why\" is required",
            ),
            messages(answers),
        )
        // Keys in the second map replace those in `answers`; `work` stays as it was.
        val fixed = answers + mapOf(
            "mail" to Text("ada@example.com"),
            "tel" to QuestionnaireAnswerValue.Phone(PhoneNumberData("US", "1", "201-555-0123")),
            "home" to QuestionnaireAnswerValue.Address(AddressData("1 Main St", "", "Springfield", "IL", "62701", "US")),
            "job" to SingleChoice("other", "Pilot"),
            "langs" to MultipleChoice(listOf("kotlin", "other"), "Rust"),
            "terms" to BooleanValue(true),
            "why" to Text("Because"),
        )
        // Hidden is absent but not shown, since job is answered; Heading is a heading and asks for
        // nothing.
        assertEquals(emptyList<String>(), messages(fixed))
        // With job gone, Hidden's `is_empty` condition holds, so its required rule applies. Why is
        // no longer required.
        assertEquals(listOf("\"Hidden\" is required"), messages(fixed - "job" - "why"))
    }
}
