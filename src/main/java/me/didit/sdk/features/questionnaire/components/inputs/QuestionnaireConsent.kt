/*
 * Renders a consent row made of a square checkbox and a title in which markdown-style
 * [label](target) links become underlined, tappable spans, with a red asterisk added when the
 * answer is required. The checked state is hoisted: the box only displays isChecked and reports
 * the flipped value through onCheckedChange, so the caller must store it and pass it back. Taps on
 * a link span open its target through the composition's URI handler.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Stateless, so tapping the box changes nothing on screen until the caller recomposes with the new
 * isChecked.
 */
@Composable
fun QuestionnaireConsent(
    question: QuestionnaireQuestion,
    isChecked: Boolean,
    isRequired: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    val uriHandler = LocalUriHandler.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingXS),
        verticalAlignment = Alignment.Top
    ) {
        // Checkbox
        Surface(
            modifier = Modifier
                .size(22.dp)
                .clickable { onCheckedChange(!isChecked) },
            shape = RoundedCornerShape(4.dp),
            color = if (isChecked) ThemeManager.panel else Color.Transparent,
            border = BorderStroke(1.dp, ThemeManager.panel)
        ) {
            // The icon and the panel fill appear only together when checked, so an unchecked box
            // is just an outlined square.
            if (isChecked) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp).padding(2.dp),
                    tint = Color.White
                )
            }
        }

        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))

        // Text with markdown link
        val linkColor = ThemeManager.button1

        val annotatedString = buildAnnotatedString {
            // Group 1 is the label up to the first closing bracket and group 2 the target up to
            // the first closing parenthesis; for "Accept [terms](t) now" they are "terms" and "t".
            val markdownRegex = Regex("""\[([^]]+)]\(([^)]+)\)""")
            // Marks the end of the text already copied, so the plain text between matches is
            // appended once, in order.
            var lastIndex = 0

            // Copies the text before each match verbatim, for example "Accept " in the example
            // above.
            markdownRegex.findAll(question.title).forEach { match ->
                append(question.title.substring(lastIndex, match.range.first))
                val linkText = match.groupValues[1]
                val linkUrl = match.groupValues[2]
                // The "URL" annotation covers only the label, which lets onClick find the target
                // by character offset; the pop below must balance this push.
                pushStringAnnotation("URL", linkUrl)
                withStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)) {
                    append(linkText)
                }
                pop()
                // range.last is inclusive, so adding one gives the first index after the closing
                // parenthesis.
                lastIndex = match.range.last + 1
            }
            // Appends the trailing text, or the whole title when it contains no links.
            if (lastIndex < question.title.length) {
                append(question.title.substring(lastIndex))
            }

            // The asterisk is appended outside any annotation, so tapping it opens nothing.
            if (isRequired) {
                withStyle(SpanStyle(color = Color(0xFFEF4444))) {
                    append(" *")
                }
            }
        }

        // A tap looks up annotations at the exact offset tapped, so a tap on plain text finds none
        // and does nothing.
        ClickableText(
            text = annotatedString,
            style = DiditTypography.body.copy(
                color = ThemeManager.secondary
            ),
            modifier = Modifier.weight(1f),
            onClick = { offset ->
                annotatedString.getStringAnnotations("URL", offset, offset)
                    .firstOrNull()?.let { annotation ->
                        try {
                            // Any exception from openUri is caught and ignored, so a target that
                            // cannot be opened leaves the screen unchanged.
                            uriHandler.openUri(annotation.item)
                        } catch (_: Exception) {}
                    }
            }
        )
    }
}
