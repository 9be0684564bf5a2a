/*
 * Renders one questionnaire section at a time from state held by QuestionnaireCoordinator, which
 * the screen observes as flows and calls back into for navigation, error dismissal and the Next or
 * Submit action. The collected values are remember keys for derived section data, so any change to
 * the questionnaire, the answers or the section index recomputes the visible questions, the
 * current section and its first and last flags. A scrollable column shows the section header and
 * its questions above a fixed footer with an optional error banner and Back and Next buttons. A
 * fade gradient and one shared scroll state hint at unseen content until the column is scrolled
 * near its end.
 */
package me.didit.sdk.features.questionnaire.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.features.questionnaire.QuestionnaireCoordinator
import me.didit.sdk.features.questionnaire.components.QuestionView
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Main questionnaire screen.
 *
 * Shows one section at a time with all its questions. Each section has Back/Next buttons
 * to navigate between sections. On the last section, the Next button submits the form.
 * Back is disabled on the first section.
 */
@Composable
internal fun QuestionnaireView(
    coordinator: QuestionnaireCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onBack: (() -> Unit)?
) {
    // Read here rather than inside the click handler, because composition locals are only
    // available during composition; it is passed to the Next handler.
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Each collectAsState subscribes to a coordinator flow, and a new emission recomposes this
    // screen.
    val questionnaire by coordinator.questionnaire.collectAsState()
    val currentSectionIndex by coordinator.currentSectionIndex.collectAsState()
    val isSubmitting by coordinator.isSubmitting.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    // Observe answers to trigger recomposition when they change
    val answers by coordinator.answers.collectAsState()

    // The remember keys rebuild each derived state whenever a key changes, so the coordinator
    // getter is re-read on those changes even if it reads no Compose state itself.
    val visibleQuestions by remember(questionnaire, answers, currentSectionIndex) {
        derivedStateOf { coordinator.visibleQuestions }
    }
    val currentSection by remember(questionnaire, answers, currentSectionIndex) {
        derivedStateOf { coordinator.currentSection }
    }
    // This flag drives both the header back arrow and the enabled state of the footer Back button,
    // so the two always agree.
    val isFirstSection by remember(questionnaire, currentSectionIndex, answers) {
        derivedStateOf { coordinator.isFirstSection }
    }
    val isLastSection by remember(questionnaire, currentSectionIndex, answers) {
        derivedStateOf { coordinator.isLastSection }
    }

    // Dismiss the keyboard when tapping outside an input
    ScreenContainer(
        modifier = Modifier
            .imePadding()
            .pointerInput(Unit) {
                // Because pointerInput is keyed on Unit, this detector is installed once and is
                // not restarted on recomposition.
                detectTapGestures(onTap = QuestionnaireViewHideKeyboardOnTap(keyboardController))
            }
    ) {
        // The feature index is zero-based and the header step is one-based, so index 0 of 3
        // features shows step 1 of 3.
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onBack = if (!isFirstSection) {
                // On the first section this passes null instead of a handler.
                QuestionnaireViewHeaderGoBack(coordinator)
            } else null,
            onClose = onClose
        )

        // Scrollable content area with fade gradient
        Box(modifier = Modifier.weight(1f)) {
            // The same scroll state feeds the column and the fade check below, so the gradient
            // follows the real scroll position.
            val scrollState = rememberScrollState()
            // The 60.dp bottom padding equals the gradient height, so the last question can be
            // scrolled out from under the fade.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(horizontal = DiditDimensions.spacingLG)
                    .padding(top = DiditDimensions.spacingMD, bottom = 60.dp)
            ) {
                // Section header — use section title if available, otherwise fall back to questionnaire title
                val headerTitle = currentSection?.title?.ifEmpty { null }
                    ?: questionnaire?.title.orEmpty()
                // If the section title is null or empty and there is no questionnaire, the title
                // is an empty string, and SectionHeader then draws no title text.
                SectionHeader(
                    title = headerTitle,
                    description = currentSection?.description
                )

                Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

                // Questions for current section
                visibleQuestions.forEachIndexed { _, question ->
                    QuestionView(question = question, coordinator = coordinator)
                }
            }

            // Hidden once the content is scrolled to (nearly) the end
            val shouldShowFadeGradient = scrollState.value < scrollState.maxValue - 60

            // Subtle gradient above buttons indicating scrollable content
            if (shouldShowFadeGradient) {
                // The threshold of 60 is in pixels because scroll values are pixels; with maxValue
                // 500, a value of 450 is not below 440, so the gradient hides, and content too
                // short to scroll has maxValue 0, so it never shows.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(60.dp)
                        .background(
                            androidx.compose.ui.graphics.Brush.verticalGradient(
                                colors = listOf(
                                    ThemeManager.background.copy(alpha = 0.1f),
                                    ThemeManager.background
                                )
                            )
                        )
                )
            }
        }

        // Bottom: error + Back/Next buttons
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(DiditDimensions.spacingLG)
        ) {
            // The banner and its spacer appear only while the coordinator holds a non-null error,
            // and the dismiss handler is built from the coordinator.
            errorMessage?.let { message ->
                ErrorBanner(message = message, onDismiss = QuestionnaireViewDismissError(coordinator))
                Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
            }

            // Both buttons take weight 1f, so they split the row width equally around the spacer.
            // The Next button shows the submit label on the last section, keeps the same click
            // handler, and shows a loading state while isSubmitting is true.
            Row(modifier = Modifier.fillMaxWidth()) {
                // Back button — disabled on first section
                SecondaryButton(
                    text = stringResource(R.string.questionnaire_back),
                    enabled = !isFirstSection,
                    onClick = QuestionnaireViewBackButtonGoBack(coordinator),
                    modifier = Modifier.weight(1f)
                )

                Spacer(modifier = Modifier.size(DiditDimensions.spacingMD))

                // Next / Submit button
                PrimaryButton(
                    text = stringResource(
                        if (isLastSection) R.string.questionnaire_submit
                        else R.string.questionnaire_next
                    ),
                    loading = isSubmitting,
                    onClick = QuestionnaireViewNextButtonGoNext(coordinator, context),
                    modifier = Modifier.weight(1f)
                )
            }

            // Placed after the buttons, so it is pinned at the foot of the screen and not scrolled
            // with the questions.
            PoweredByView()
        }
    }
}

/**
 * Draws a bold title and an optional description beneath it; each part is skipped independently
 * when its text is empty.
 */
@Composable
private fun SectionHeader(title: String, description: String?) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // An empty title emits nothing, so a section with only a description starts directly with
        // the spacer and description.
        if (title.isNotEmpty()) {
            Text(
                text = title,
                style = DiditTypography.title.copy(
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-1.1).sp
                ),
                color = ThemeManager.primary
            )
        }
        // A null or empty description adds neither the spacer nor the text, so no gap is left
        // under the title.
        if (!description.isNullOrEmpty()) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
            Text(
                text = description,
                style = DiditTypography.body,
                color = ThemeManager.secondary
            )
        }
    }
}

/**
 * Shows an error message in red on a faint red rounded background, with a close button that calls
 * onDismiss.
 */
@Composable
private fun ErrorBanner(message: String, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Red.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
            .padding(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.Top
    ) {
        // The warning icon has no content description, so accessibility services read only the
        // message text.
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.Red
        )
        Spacer(modifier = Modifier.size(DiditDimensions.spacingSM))
        // Weight 1f makes the message take the width left between the two icons, so long messages
        // wrap there.
        Text(
            text = message,
            style = DiditTypography.caption,
            color = Color.Red,
            modifier = Modifier.weight(1f)
        )
        // The close button is shrunk to 20.dp to match the small warning icon, and it has no
        // content description.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier.size(20.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                tint = Color.Red
            )
        }
    }
}
