/*
 * Shows a tappable row with the chosen time, or a placeholder, next to a clock icon. Tapping it
 * builds a platform TimePickerDialog seeded from the current value, styles it through
 * `applySdkThemeToDialog` and shows it. The time string is owned by the caller: a picked time is
 * reported through `onTimeChange` as zero-padded 24-hour "HH:mm". The row only changes when the
 * caller passes that string back in. Theme colors are converted to ARGB ints during composition
 * because the dialog is a View-based widget that takes color ints.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/**
 * Time picker for questionnaire questions.
 * Displays a clock icon and opens a native Android TimePickerDialog.
 */
@Composable
fun QuestionnaireTimePicker(
    question: QuestionnaireQuestion,
    timeString: String,
    onTimeChange: (String) -> Unit
) {
    val context = LocalContext.current
    
    // An empty string means no time has been chosen; this flag picks the text color below.
    val hasSelectedTime = timeString.isNotEmpty()
    val displayTime = timeString.ifEmpty { null }
    
    // Parse existing time for initial picker values
    val hour = timeString.split(":").getOrNull(0)?.toIntOrNull() ?: 12
    // Together with the hour above, "09:30" gives 9 and 30. Missing or non-numeric parts fall back
    // to 12 and 0, so an empty value opens the dialog at 12:00.
    val minute = timeString.split(":").getOrNull(1)?.toIntOrNull() ?: 0

    // These are read here in composition because the click lambda runs outside it and the dialog
    // needs plain ints.
    val backgroundColor = ThemeManager.background.toArgb()
    val pillColor = ThemeManager.button1.toArgb()
    val textColor = ThemeManager.secondary.toArgb()

    val shape = RoundedCornerShape(ThemeManager.radiusButton)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ThemeManager.surface2)
            .border(2.dp, ThemeManager.surface2, shape)
            .clickable {
                // A new dialog is built on each tap, seeded with the hour and minute from the
                // latest composition. Locale.US in the callback keeps the digits ASCII whatever
                // the device locale, so 7 and 5 become "07:05".
                val picker = android.app.TimePickerDialog(
                    context,
                    { _, selectedHour, selectedMin ->
                        onTimeChange(String.format(Locale.US, "%02d:%02d", selectedHour, selectedMin))
                    },
                    hour,
                    minute,
                    true // 24 hour view
                )
                // The theme is applied before `show()` so the dialog appears already styled.
                applySdkThemeToDialog(picker, backgroundColor, pillColor, textColor)
                picker.show()
            }
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingLG),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fallback order: the selected time, then the question's placeholder, then the resource
        // string. Only a null placeholder falls through, so an empty placeholder is shown as is.
        Text(
            text = displayTime ?: question.placeholder ?: stringResource(R.string.questionnaire_placeholder_time),
            modifier = Modifier.weight(1f),
            color = if (hasSelectedTime) ThemeManager.pillText else ThemeManager.placeholder,
            style = DiditTypography.body
        )
        Spacer(Modifier.width(DiditDimensions.spacingSM))
        // A null content description means accessibility services skip this decorative icon.
        Icon(
            painter = painterResource(R.drawable.ic_clock),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = ThemeManager.pillText
        )
    }
}
