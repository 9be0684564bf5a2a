package me.didit.sdk.features.questionnaire.utils

import me.didit.sdk.models.session.Branch
import me.didit.sdk.models.session.BranchingRule
import me.didit.sdk.models.session.Condition
import me.didit.sdk.models.session.ConditionOperator
import me.didit.sdk.models.session.GraphNode
import me.didit.sdk.models.session.LogicOperator
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireGraph
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.RequiredIf
import me.didit.sdk.models.session.RuleValue

/**
 * Evaluates conditions and branches for adaptive questionnaire flow.
 *
 * Uses a graph traversal approach:
 * follows conditional branches from the start node, only collecting reachable nodes.
 */
internal object ConditionEvaluator {

    /**
     * Evaluates a [Condition] (used at node and question level).
     *
     * Iterates over the condition's [BranchingRule]s and combines the results using the condition's
     * [LogicOperator] (AND / OR). An empty rule list, or a null [condition], is treated as
     * "always true".
     *
     * @param condition The condition to evaluate, or null to skip evaluation.
     * @param answers   Current form answers, keyed by nodeId ([BranchingRule.field] references it).
     * @return true if the condition is satisfied.
     */
    fun evaluateCondition(
        condition: Condition?,
        answers: Map<String, QuestionnaireAnswerValue>,
    ): Boolean {
        if (condition == null) return true
        // Empty rules mean "always true" here, whereas evaluateRequiredIf treats an empty list as
        // "not required", so the two defaults differ on purpose.
        if (condition.rules.isEmpty()) return true
        val results = condition.rules.map { evaluateRule(it, answers) }
        return when (condition.logic) {
            LogicOperator.AND -> results.all { it }
            LogicOperator.OR -> results.any { it }
        }
    }

    /**
     * Evaluates a branch condition at graph level.
     */
    fun evaluateBranch(
        branch: Branch,
        answers: Map<String, QuestionnaireAnswerValue>,
    ): Boolean {
        // A branch with no rules always matches, so in getNextNodeId it wins over every branch
        // after it and over the node's default next.
        if (branch.rules.isEmpty()) return true

        val results = branch.rules.map { rule ->
            evaluateRule(rule, answers)
        }

        return when (branch.logic) {
            LogicOperator.AND -> results.all { it }
            LogicOperator.OR -> results.any { it }
        }
    }

    /**
     * Evaluates a [RequiredIf] object.
     *
     * A null [requiredIf], or one without rules, means the field is not required.
     */
    fun evaluateRequiredIf(
        requiredIf: RequiredIf?,
        answers: Map<String, QuestionnaireAnswerValue>,
    ): Boolean {
        if (requiredIf == null) return false

        // No rules means not required, which is the opposite of the empty-rules default for
        // conditions and branches.
        if (requiredIf.rules.isEmpty()) return false

        val results = requiredIf.rules.map { rule ->
            evaluateRule(rule, answers)
        }

        return when (requiredIf.logic) {
            LogicOperator.AND -> results.all { it }
            LogicOperator.OR -> results.any { it }
        }
    }

    /**
     * Evaluates a [BranchingRule] against the current answers, dispatching on [ConditionOperator].
     *
     * Comparison semantics are delegated to the private helpers:
     *  - equality ([isEqual]) is an exact comparison, [contains] is a case-insensitive substring match;
     *  - ordering ([compareNumeric]) coerces the answer to a number;
     *  - membership ([isIn]) checks whether any of the answer's values is in the rule's value list.
     *
     * When the referenced field has no answer yet, the operator cannot be evaluated against a
     * value, so only `IS_EMPTY` matches and every other operator fails. This is why
     * an unanswered field never satisfies equality/inequality/ordering rules.
     *
     * @param rule    The rule to evaluate.
     * @param answers Current form answers, keyed by nodeId.
     * @return true if the rule matches the current answers.
     */
    fun evaluateRule(
        rule: BranchingRule,
        answers: Map<String, QuestionnaireAnswerValue>,
    ): Boolean {
        val answer = answers[rule.field]

        // Unanswered and empty answers are handled alike: only IS_EMPTY matches, so NOT_EQUALS and
        // NOT_IN are false here rather than true.
        if (answer == null || answer.isEmpty) {
            return evaluateNullValue(rule.operator)
        }

        return when (rule.operator) {
            ConditionOperator.EQUALS -> isEqual(answer, rule.value)
            ConditionOperator.NOT_EQUALS -> !isEqual(answer, rule.value)
            ConditionOperator.CONTAINS -> contains(answer, rule.value)
            ConditionOperator.GREATER_THAN -> compareNumeric(answer, rule.value) { a, b -> a > b }
            ConditionOperator.GREATER_THAN_OR_EQUALS -> compareNumeric(answer, rule.value) { a, b -> a >= b }
            ConditionOperator.LESS_THAN -> compareNumeric(answer, rule.value) { a, b -> a < b }
            ConditionOperator.LESS_THAN_OR_EQUALS -> compareNumeric(answer, rule.value) { a, b -> a <= b }
            ConditionOperator.IN -> isIn(answer, rule.value)
            ConditionOperator.NOT_IN -> !isIn(answer, rule.value)
            ConditionOperator.IS_EMPTY -> answer.isEmpty
            ConditionOperator.IS_NOT_EMPTY -> !answer.isEmpty
        }
    }

    /**
     * Determines the next node for navigation.
     * Checks branches first, then falls back to default [GraphNode.next].
     */
    fun getNextNodeId(
        currentNodeId: String,
        nodes: Map<String, GraphNode>,
        answers: Map<String, QuestionnaireAnswerValue>,
    ): String? {
        // An unknown node id ends navigation the same way as a node with no next.
        val node = nodes[currentNodeId] ?: return null

        // Branches are tried in list order and the first match wins, so later matching branches
        // are ignored. If none matches, the default next is used, and a null next ends the flow.
        node.branches?.forEach { branch ->
            if (evaluateBranch(branch, answers)) {
                return branch.goto
            }
        }

        return node.next
    }

    /**
     * Gets all visible node IDs by walking the graph from the start node.
     * Only follows branches that the answers actually take — nodes on
     * untaken branches are excluded.
     */
    fun getVisibleNodeIds(
        graph: QuestionnaireGraph,
        answers: Map<String, QuestionnaireAnswerValue>,
    ): Set<String> {
        val visited = mutableSetOf<String>()
        var currentId: String? = graph.startNode

        while (currentId != null) {
            // A node reached a second time ends the walk, so a cycle in the graph cannot loop
            // forever.
            if (currentId in visited) break
            // This id is added before the lookup below, so an id with no matching node is still
            // returned as visible.
            visited.add(currentId)

            val node = graph.nodes[currentId] ?: break

            // Nodes without branches are followed straight through, whether answered or not.
            if (!node.hasBranches) {
                currentId = node.next
            } else if (hasNodeAnswer(currentId, answers)) {
                currentId = getNextNodeId(currentId, graph.nodes, answers)
            } else {
                // Branching node without an answer — stop here.
                // Nodes after this are unreachable until this one is answered.
                break
            }
        }

        return visited
    }

    // --- Private helpers ---

    /**
     * Whether the field has an answer for the given nodeId (used for graph-managed nodes).
     */
    private fun hasNodeAnswer(nodeId: String, answers: Map<String, QuestionnaireAnswerValue>): Boolean {
        val value = answers[nodeId] ?: return false
        return !value.isEmpty
    }

    /**
     * Evaluates a rule when the field has no answer.
     */
    private fun evaluateNullValue(operator: ConditionOperator): Boolean {
        return when (operator) {
            ConditionOperator.IS_EMPTY -> true
            else -> false
        }
    }

    /**
     * Checks equality between an answer and a rule value.
     * For MultipleChoice: order-free comparison (set equality).
     * For others: exact string comparison.
     */
    private fun isEqual(answer: QuestionnaireAnswerValue, ruleValue: RuleValue?): Boolean {
        // evaluateRule only calls this with a non-empty answer, so a null rule value never
        // produces a match from there.
        if (ruleValue == null) return answer.isEmpty

        // Set equality ignores order and duplicates, so the selections ["b", "a", "a"] equal the
        // rule ["a", "b"].
        if (answer is QuestionnaireAnswerValue.MultipleChoice && ruleValue is RuleValue.ArrayValue) {
            return answer.values.toSet() == ruleValue.value.toSet()
        }

        // A missing string form counts as "", so two values without one compare equal.
        val answerStr = answer.stringValue.orEmpty()
        val ruleStr = ruleValue.stringValue.orEmpty()
        return answerStr == ruleStr
    }

    /**
     * Checks if the answer contains a value (case-insensitive).
     */
    private fun contains(answer: QuestionnaireAnswerValue, ruleValue: RuleValue?): Boolean {
        // Both sides are lowercased before the substring test. A rule value with no string form
        // never matches.
        val ruleStr = ruleValue?.stringValue ?: return false

        val answerList = answer.arrayValue
        // For list answers one matching element is enough, e.g. ["Red Car", "Boat"] contains
        // "car".
        if (answerList.isNotEmpty()) {
            return answerList.any { it.lowercase().contains(ruleStr.lowercase()) }
        }

        val answerStr = answer.stringValue ?: return false
        return answerStr.lowercase().contains(ruleStr.lowercase())
    }

    /**
     * Compares two values numerically using the given comparison function.
     * Extracts numeric values from answers and rule values.
     */
    private fun compareNumeric(
        answer: QuestionnaireAnswerValue,
        ruleValue: RuleValue?,
        compare: (Double, Double) -> Boolean,
    ): Boolean {
        // A rule value with no numeric form fails every ordering operator.
        val ruleNum = ruleValue?.doubleValue ?: return false

        // Text is parsed as a number and fails when it cannot be parsed. A multiple choice answer
        // compares its selection count, so 3 selections GREATER_THAN 2 is true. Other answer types
        // never match.
        val answerNum = when (answer) {
            is QuestionnaireAnswerValue.Number -> answer.value
            is QuestionnaireAnswerValue.Text -> answer.value.toDoubleOrNull() ?: return false
            is QuestionnaireAnswerValue.MultipleChoice -> answer.values.size.toDouble()
            else -> return false
        }

        return compare(answerNum, ruleNum)
    }

    /**
     * Checks if the answer is in the given list of values.
     */
    private fun isIn(answer: QuestionnaireAnswerValue, ruleValue: RuleValue?): Boolean {
        // A rule value without a list form makes isIn false, so NOT_IN then matches any non-empty
        // answer.
        val ruleList = ruleValue?.arrayValue ?: return false

        val answerList = answer.arrayValue
        // Scalar answers need an exact, case-sensitive match, unlike contains. List answers match
        // on any overlap, e.g. ["x", "y"] IN ["y", "z"].
        if (answerList.isEmpty()) {
            val answerStr = answer.stringValue ?: return false
            return answerStr in ruleList
        }

        return answerList.any { it in ruleList }
    }

    /**
     * Determines the visibility state for a question, including graph node integration.
     *
     * The precedence is:
     *  1. A null [graph] means there is no node to classify the question against, so only the
     *     leaf-level [QuestionnaireQuestion.condition] is consulted (if any).
     *  2. A question without a `nodeId` is graph-unmanaged, so only the leaf-level condition
     *     is evaluated.
     *  3. A graph-managed question is visible only when its node is on the active path. The
     *     caller can pass a precomputed [visibleNodeIds] set; when null, it is derived on the
     *     fly from [getVisibleNodeIds].
     *  4. Once the question is known to be on the active path, its node-level
     *     [GraphNode.condition] (if present) is evaluated. When the node has no condition,
     *     the question is considered visible once on the path.
     *
     * Note: the leaf-level [QuestionnaireQuestion.condition] is NOT consulted for
     * graph-managed questions — only the node-level [GraphNode.condition] applies.
     *
     * @param question        The question whose visibility is being determined.
     * @param graph           The questionnaire graph, or null for graph-unmanaged questionnaires.
     * @param answers         Current form answers, keyed by nodeId.
     * @param visibleNodeIds  Precomputed active-path node IDs, or null to compute on demand.
     * @return true if the question should be visible.
     */
    fun isQuestionVisible(
        question: QuestionnaireQuestion,
        graph: QuestionnaireGraph?,
        answers: Map<String, QuestionnaireAnswerValue>,
        visibleNodeIds: Set<String>? = null,
    ): Boolean {
        val nodeId = question.nodeId

        // If no graph managing this question, use leaf-level condition (or always visible)
        if (graph == null || nodeId == null) {
            // A question without a condition is always visible.
            return question.condition?.let { evaluateCondition(it, answers) } ?: true
        }

        // Graph mode: check if reachable in the active flow
        val reachable = visibleNodeIds ?: getVisibleNodeIds(graph, answers)
        if (nodeId !in reachable) return false

        // Reachable — also check the node's own condition if it has one
        val node = graph.nodes[nodeId]
        // A node id that is on the path but absent from graph.nodes counts as visible.
        return node?.condition?.let { evaluateCondition(it, answers) } ?: true
    }

    /**
     * Checks whether a field is required based on its [RequiredIf] configuration.
     *
     * Inputs are evaluated in order:
     *  - If [isRequired] is true, the field is always required and no rules are consulted.
     *  - Otherwise the conditional [requiredIf] is delegated to [evaluateRequiredIf], which
     *    handles the null, empty-rules, and populated-rules cases.
     *
     * @param isRequired Whether the field is unconditionally required.
     * @param requiredIf Conditional required configuration.
     * @param answers    Current form answers, keyed by nodeId.
     * @return true if the field is required.
     */
    fun isFieldRequired(
        isRequired: Boolean,
        requiredIf: RequiredIf?,
        answers: Map<String, QuestionnaireAnswerValue>,
    ): Boolean {
        // An unconditional requirement skips rule evaluation entirely.
        if (isRequired) return true

        return evaluateRequiredIf(requiredIf, answers)
    }
}
