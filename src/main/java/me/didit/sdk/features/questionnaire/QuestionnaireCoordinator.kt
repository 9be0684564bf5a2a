/*
 * Runs the questionnaire step by holding its data, answers, section position, submit flag and
 * errors in StateFlows that the UI observes. The section list, visibility, required flags and
 * lookup maps are getters that recompute from the current questionnaire and answers each time they
 * are read, so a new answer can change which sections are reachable. start() loads the
 * questionnaire from DiditSdk.sessionStepData and resets all state, so it must run before the
 * other methods. updateAnswer changes answers, goNext validates the current section and then
 * either moves forward or launches submit on the main-thread scope, and goBack moves back. submit
 * validates every section, posts the answers, and reports the outcome through onResponse or
 * onComplete, or through a refreshed step after a recoverable failure.
 */
package me.didit.sdk.features.questionnaire

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.didit.sdk.DiditResourceIds
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.questionnaire.utils.ConditionEvaluator
import me.didit.sdk.features.questionnaire.utils.QuestionnaireValidationError
import me.didit.sdk.features.questionnaire.utils.QuestionnaireValidator
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.Questionnaire
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.QuestionnaireSection
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * State coordinator for the questionnaire step.
 * Manages questionnaire state, answers, navigation, validation, and submission.
 */
internal class QuestionnaireCoordinator {

    // Internal state
    private val _questionnaire = MutableStateFlow<Questionnaire?>(null)
    /**
     * Null until start() runs, and still null if the session step data carries no questionnaire.
     */
    val questionnaire: StateFlow<Questionnaire?> = _questionnaire.asStateFlow()

    /**
     * Keyed by question uuid. Each update assigns a new copy of the map instead of changing it in
     * place, so collectors receive a new value.
     */
    private val _answers = MutableStateFlow<Map<String, QuestionnaireAnswerValue>>(emptyMap())
    val answers: StateFlow<Map<String, QuestionnaireAnswerValue>> = _answers.asStateFlow()

    /**
     * Index into reachableSections, not into questionnaire.sections. Because that list is rebuilt
     * from the answers, the index can fall past its end, and currentSection is then null.
     */
    private val _currentSectionIndex = MutableStateFlow(0)
    val currentSectionIndex: StateFlow<Int> = _currentSectionIndex.asStateFlow()

    /**
     * True from just after the session-token check until the submit result has been handled, on
     * both success and failure.
     */
    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    /**
     * Holds either the validation messages joined one per line or the text of a submission error.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Replaced on every validation run. updateAnswer removes entries for the field being answered.
     */
    private val _validationErrors = MutableStateFlow<List<QuestionnaireValidationError>>(emptyList())
    val validationErrors: StateFlow<List<QuestionnaireValidationError>> = _validationErrors.asStateFlow()

    // Callbacks
    var onComplete: ((SessionCurrentStep) -> Unit)? = null
    /**
     * When set, it takes over successful submissions, so the session-data refresh and onComplete
     * in submit are skipped.
     */
    var onResponse: ((NextStepResponse) -> Unit)? = null

    /**
     * With a SupervisorJob, one failing child does not cancel the scope. Dispatchers.Main keeps
     * submit and its StateFlow writes on the main thread.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    // =========================================================================
    // Computed properties
    // =========================================================================

    /** All questions indexed by UUID */
    val questionsMap: Map<String, QuestionnaireQuestion>
        get() {
            // Rebuilt on each access. If a uuid appears twice, the later item overwrites the
            // earlier one.
            val q = _questionnaire.value ?: return emptyMap()
            val map = mutableMapOf<String, QuestionnaireQuestion>()
            for (section in q.sections) {
                for (item in section.items) {
                    map[item.uuid] = item
                }
            }
            return map
        }

    /** Answers re-keyed by nodeId for ConditionEvaluator */
    val answersByNodeId: Map<String, QuestionnaireAnswerValue>
        get() {
            // Questions with no nodeId or no answer are skipped. For example, an answered question
            // with uuid "a" and nodeId "n1" becomes the entry "n1" mapped to its value, because
            // branch conditions refer to nodes.
            val q = _questionnaire.value ?: return emptyMap()
            val result = mutableMapOf<String, QuestionnaireAnswerValue>()
            for (section in q.sections) {
                for (item in section.items) {
                    val nodeId = item.nodeId ?: continue
                    val answer = _answers.value[item.uuid] ?: continue
                    result[nodeId] = answer
                }
            }
            return result
        }

    /** Visible node IDs based on current branch conditions (null if no graph) */
    val visibleNodeIds: Set<String>?
        get() {
            // Null when there is no questionnaire or no graph, and callers treat null as "no
            // filtering".
            val q = _questionnaire.value ?: return null
            val g = q.graph ?: return null
            return ConditionEvaluator.getVisibleNodeIds(g, answersByNodeId)
        }

    /** Sections reachable via graph traversal (or all sections if no graph) */
    val reachableSections: List<QuestionnaireSection>
        get() {
            val q = _questionnaire.value ?: return emptyList()
            // Without a graph every section is reachable as given.
            val graph = q.graph ?: return q.sections
            val visibleIds = visibleNodeIds ?: return q.sections

            // visitedNodeIds keeps the visible nodes in path order. visited stops the walk if it
            // runs into a cycle.
            val visitedNodeIds = mutableListOf<String>()
            val visited = mutableSetOf<String>()
            var currentNodeId: String? = graph.startNode

            while (true) {
                val nodeId = currentNodeId ?: break
                if (visited.contains(nodeId)) break
                // A node that is not visible is still walked through, but it adds nothing to the
                // sections.
                if (visibleIds.contains(nodeId)) {
                    visitedNodeIds.add(nodeId)
                }
                visited.add(nodeId)

                // A next id that is not in graph.nodes ends the walk.
                val node = graph.nodes[nodeId] ?: break
                if (!node.hasBranches) {
                    currentNodeId = node.next
                } else {
                    val nodeAnswers = answersByNodeId
                    // The walk stops at an unanswered branching node, so nothing past it is
                    // reachable yet. For example, if n1 links to n2 and n2 branches without an
                    // answer, the path is [n1, n2].
                    if (nodeAnswers[nodeId] == null) break
                    // Once the node is answered, ConditionEvaluator picks the next node. A null
                    // result ends the walk.
                    currentNodeId = ConditionEvaluator.getNextNodeId(nodeId, graph.nodes, nodeAnswers)
                }
            }

            // Build question lookup by nodeId
            val questionsByNodeId = mutableMapOf<String, QuestionnaireQuestion>()
            for (section in q.sections) {
                for (item in section.items) {
                    item.nodeId?.let { questionsByNodeId[it] = item }
                }
            }

            // Group questions into synthetic sections by section headers
            val builtSections = mutableListOf<QuestionnaireSection>()
            // Questions that come before the first section header are grouped under the
            // questionnaire's own title and description.
            var currentTitle: String? = q.title
            var currentDescription = q.description
            var currentItems = mutableListOf<QuestionnaireQuestion>()

            for (nodeId in visitedNodeIds) {
                val node = graph.nodes[nodeId] ?: continue
                // A header closes the running group. An empty group is dropped, so a header with
                // no questions before the next header loses its title.
                if (node.elementType == QuestionType.SECTION_HEADER) {
                    if (currentItems.isNotEmpty()) {
                        // A new random id is made on every read, so section ids are not stable
                        // between accesses.
                        builtSections.add(QuestionnaireSection(
                            id = java.util.UUID.randomUUID().toString(),
                            title = currentTitle,
                            description = currentDescription,
                            items = currentItems.toList()
                        ))
                    }
                    currentTitle = node.title
                    currentDescription = node.description
                    currentItems = mutableListOf()
                    continue
                }

                // Visited nodes that are neither headers nor linked to a question are skipped.
                val question = questionsByNodeId[nodeId] ?: continue
                currentItems.add(question)
            }

            // Flush final section
            if (currentItems.isNotEmpty()) {
                builtSections.add(QuestionnaireSection(
                    id = java.util.UUID.randomUUID().toString(),
                    title = currentTitle,
                    description = currentDescription,
                    items = currentItems.toList()
                ))
            }

            // If the walk gathered no questions, the original sections are filtered instead. A
            // section is kept when it holds a visible node or a display-only item.
            if (builtSections.isEmpty()) {
                // Keep sections that contain a visible node or a display-only item
                return q.sections.filter { section ->
                    section.items.any { question ->
                        val nodeId = question.nodeId
                        (nodeId != null && visibleIds.contains(nodeId)) || question.type.isDisplayOnly
                    }
                }
            }

            return builtSections
        }

    /** Total number of reachable sections */
    val totalSections: Int
        get() = reachableSections.size

    /** Current reachable section, or null */
    val currentSection: QuestionnaireSection?
        get() = reachableSections.getOrNull(_currentSectionIndex.value)

    /** Whether we're on the first section */
    val isFirstSection: Boolean
        get() = _currentSectionIndex.value == 0

    /** Whether we're on the last section */
    val isLastSection: Boolean
        get() = _currentSectionIndex.value >= reachableSections.size - 1

    /** Visible questions in the current section (filtered by branch visibility). */
    val visibleQuestions: List<QuestionnaireQuestion>
        get() {
            // Each question is checked against the graph. answersByNodeId and visibleNodeIds are
            // recomputed for every item checked.
            val section = currentSection ?: return emptyList()
            return section.items.filter { question ->
                ConditionEvaluator.isQuestionVisible(
                    question = question,
                    graph = _questionnaire.value?.graph,
                    answers = answersByNodeId,
                    visibleNodeIds = visibleNodeIds
                )
            }
        }

    /** Check if a question is required (considering conditional requirements) */
    fun isQuestionRequired(question: QuestionnaireQuestion): Boolean {
        // The fixed isRequired flag is combined with requiredIf, which is evaluated against the
        // answers keyed by node.
        return ConditionEvaluator.isFieldRequired(
            isRequired = question.isRequired,
            requiredIf = question.requiredIf,
            answers = answersByNodeId
        )
    }

    /** Get answer for a question UUID */
    fun getAnswer(uuid: String): QuestionnaireAnswerValue? {
        return _answers.value[uuid]
    }

    // =========================================================================
    // Actions
    // =========================================================================

    /** Initialize the questionnaire from session step data */
    fun start() {
        // Starting again discards all answers, the position and any errors, and always begins at
        // the first section.
        val stepData = DiditSdk.sessionStepData
        val parsed = stepData?.questionnaire
        _questionnaire.value = parsed
        _answers.value = emptyMap()
        _currentSectionIndex.value = 0
        _validationErrors.value = emptyList()
        _errorMessage.value = null

        val q = parsed
        // Everything from here to the end of the method only logs, and only when SdkLogger is
        // enabled.
        if (SdkLogger.isEnabled()) {
            Log.i("DiditSDK", "[QuestionnaireCoordinator] start() - questionnaire: ${q?.questionnaireId}, sections: ${q?.sections?.size ?: 0}, graph: ${q?.graph != null}")
        }

        if (q != null) {
            for ((si, section) in q.sections.withIndex()) {
                if (SdkLogger.isEnabled()) {
                    Log.i("DiditSDK", "[QuestionnaireCoordinator] section[$si]: title='${section.title}', items=${section.items.size}")
                }
                for ((ii, item) in section.items.withIndex()) {
                    if (SdkLogger.isEnabled()) {
                        Log.i("DiditSDK", "[QuestionnaireCoordinator]   item[$ii]: uuid=${item.uuid}, nodeId=${item.nodeId}, type=${item.type.value}, title='${item.title}'")
                    }
                }
            }
        }

        val g = q?.graph
        if (g != null) {
            if (SdkLogger.isEnabled()) {
                Log.i("DiditSDK", "[QuestionnaireCoordinator] graph: startNode=${g.startNode}, nodes=${g.nodes.size}")
            }
            for ((nodeId, node) in g.nodes) {
                if (SdkLogger.isEnabled()) {
                    Log.i("DiditSDK", "[QuestionnaireCoordinator]   node[$nodeId]: type=${node.elementType.value}, next=${node.next}, branches=${node.branches?.size ?: 0}")
                }
            }
        }

        if (SdkLogger.isEnabled()) {
            // Reading these getters here runs the full graph walk once at start.
            Log.i("DiditSDK", "[QuestionnaireCoordinator] reachableSections: ${reachableSections.size}, visibleQuestions: ${visibleQuestions.size}")
        }
    }

    /** Update an answer for a question UUID */
    fun updateAnswer(uuid: String, value: QuestionnaireAnswerValue) {
        // A copy is made so the StateFlow gets a new map instance.
        val updated = _answers.value.toMutableMap()
        updated[uuid] = value
        _answers.value = updated

        // Clear validation errors for this field
        val question = questionsMap[uuid]
        // Errors are matched by question title, so errors of any other question with the same
        // title are cleared too. errorMessage is left unchanged.
        if (question != null) {
            _validationErrors.value = _validationErrors.value.filterNot { error ->
                when (error) {
                    is QuestionnaireValidationError.Required -> error.fieldName == question.title
                    is QuestionnaireValidationError.MissingAdditionalText -> error.fieldName == question.title
                    else -> false
                }
            }
        }
    }

    /** Navigate to next section or submit if last */
    fun goNext(context: Context) {
        // If validation fails, this stops both moving forward and submitting.
        if (!validateCurrentSection(context)) return

        if (isLastSection) {
            // goNext returns right away, and the result of submit arrives through the flows and
            // callbacks.
            scope.launch { submit(context) }
        } else {
            // The index moves first and is clamped afterwards, because the answers just given may
            // have shrunk the reachable list. For example, index 1 becomes 2, and if only 2
            // sections remain it is set back to 1. maxOf keeps the index at 0 when the list is
            // empty.
            _currentSectionIndex.value = _currentSectionIndex.value + 1
            _validationErrors.value = emptyList()
            _errorMessage.value = null

            // If graph branches changed reachable sections, adjust index
            val maxIndex = reachableSections.size - 1
            if (_currentSectionIndex.value > maxIndex) {
                _currentSectionIndex.value = maxOf(0, maxIndex)
            }
        }
    }

    /** Navigate to previous section */
    fun goBack() {
        // Does nothing on the first section. Answers are kept when moving back.
        if (_currentSectionIndex.value > 0) {
            _validationErrors.value = emptyList()
            _errorMessage.value = null
            _currentSectionIndex.value = _currentSectionIndex.value - 1
        }
    }

    /** Dismiss error */
    fun dismissError() {
        _errorMessage.value = null
    }

    /** Clean up coroutine scope */
    fun cleanup() {
        // After the job is cancelled, any submit launched by goNext is cancelled before it runs.
        job.cancel()
    }

    // =========================================================================
    // Private methods
    // =========================================================================

    /** Validate only questions visible in the current section */
    private fun validateCurrentSection(context: Context): Boolean {
        // When there is no current section, validation passes.
        val section = currentSection ?: return true
        val q = _questionnaire.value
        // In the merged map, an entry from answersByNodeId replaces a uuid entry with the same
        // key, since the right-hand map wins.
        val errors = QuestionnaireValidator.validateSection(
            section = section,
            answers = _answers.value + answersByNodeId, // by uuid for the answers, by nodeId for the rules
            graph = q?.graph,
            visibleNodeIds = visibleNodeIds,
            context = context
        )
        _validationErrors.value = errors
        if (errors.isNotEmpty()) {
            // Messages are written one per line so that one string can show every error.
            _errorMessage.value = errors.joinToString("\n", transform = QuestionnaireCoordinatorValidateCurrentSectionErrorMessage(context))
            if (SdkLogger.isEnabled()) {
                Log.e("DiditSDK", "[QuestionnaireCoordinator] Validation failed: ${errors.size} errors")
            }
            return false
        }
        return true
    }

    /** Validate all sections */
    private fun validateAll(context: Context): Boolean {
        // Passes when there is no questionnaire, and otherwise checks the whole questionnaire
        // rather than only the current section.
        val q = _questionnaire.value ?: return true
        val errors = QuestionnaireValidator.validateQuestionnaire(
            questionnaire = q,
            answers = _answers.value + answersByNodeId, // by uuid for the answers, by nodeId for the rules
            context = context
        )
        _validationErrors.value = errors
        if (errors.isNotEmpty()) {
            _errorMessage.value = errors.joinToString("\n", transform = QuestionnaireCoordinatorValidateAllErrorMessage(context))
            return false
        }
        return true
    }

    /** Submit the questionnaire */
    private suspend fun submit(context: Context) {
        // submit checks in this order: the questionnaire exists, every section validates, and a
        // session token exists. The submitting flag is set only after all three pass.
        val q = _questionnaire.value
        if (q == null) {
            _errorMessage.value = context.getString(DiditResourceIds.string.error_unknown)
            return
        }

        // Validate all sections before submitting
        if (!validateAll(context)) return

        val token = ApiClient.getSessionToken()
        if (token == null) {
            _errorMessage.value = context.getString(DiditResourceIds.string.upload_error_no_session)
            return
        }

        _isSubmitting.value = true
        _errorMessage.value = null

        // A submitted event is sent before the request, and a second one carrying the error
        // message follows on failure.
        EventService.questionnaireSubmitted(q.questionnaireId, false)

        // Answers are sent keyed by uuid, and questionsMap lets the client find each question's
        // nodeId.
        val result = QuestionnaireApiClient.submitQuestionnaire(
            sessionToken = token,
            questionnaireId = q.questionnaireId,
            answers = _answers.value,
            questionsMap = questionsMap, // Use built map (uuid -> question with nodeId)
            context = context
        )

        result.fold(
            onSuccess = { response ->
                val updateHandler = onResponse
                if (updateHandler != null) {
                    // The flag is cleared before the handler runs, so the handler sees the
                    // coordinator as idle.
                    _isSubmitting.value = false
                    updateHandler(response)
                    return@fold
                }

                val refreshed = response.questionnaire
                if (refreshed != null) {
                    // The refreshed questionnaire is written into the SDK's session step data.
                    // This coordinator's own state stays the same until start() runs again.
                    val updatedQuestionnaire = Questionnaire.from(refreshed)
                    val currentStepData = DiditSdk.sessionStepData
                    currentStepData
                        ?.withUpdatedQuestionnaire(updatedQuestionnaire)
                        ?.let { DiditSdk.updateSessionStepData(it) }
                }
                _isSubmitting.value = false
                onComplete?.invoke(response.nextStepEnum)
            },
            onFailure = { error ->
                _isSubmitting.value = false
                if (StepRecovery.shouldRecoverAfterPostFailure(error)) {
                    // If the server reports a different current step, the flow moves on to that
                    // step. If it is still QUESTIONNAIRE, control falls through and the error is
                    // shown.
                    val refresh = StepRecovery.refreshCurrentStepUntilSuccess("questionnaire_submit")
                    val currentStep = refresh.currentStep
                    if (currentStep != SessionCurrentStep.QUESTIONNAIRE) {
                        onComplete?.invoke(currentStep)
                        return@fold
                    }
                }
                val message = error.message ?: context.getString(DiditResourceIds.string.error_unknown)
                _errorMessage.value = message
                EventService.questionnaireSubmitted(q.questionnaireId, true, message)
            }
        )
    }
}
