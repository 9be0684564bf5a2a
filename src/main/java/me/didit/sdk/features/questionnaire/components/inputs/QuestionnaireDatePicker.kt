/*
 * Renders a tappable row that shows a questionnaire date answer and opens the platform date picker
 * to change it. The caller holds the answer as a yyyy-MM-dd string. The row parses it once to show
 * it in the device's long date format and again to set the picker's starting day. The picker's
 * callback formats the chosen day back into that same string for onDateChange. Theme colors are
 * converted to ARGB ints up front so that applySdkThemeToDialog can tint the dialog, which is a
 * platform view rather than Compose.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.drawable.ColorDrawable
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Keeps no state of its own: dateString is empty when the question is unanswered, and the row only
 * changes after the caller passes the new string back in.
 */
@Composable
fun QuestionnaireDatePicker(
    question: QuestionnaireQuestion,
    dateString: String,
    onDateChange: (String) -> Unit
) {
    val context = LocalContext.current
    // Picks both the shown text and its color, so an empty string is styled as a placeholder.
    val hasDate = dateString.isNotEmpty()

    // Shows the stored yyyy-MM-dd value in the device's long date format
    val displayDate = if (hasDate) {
        try {
            val isoFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val localFormat = DateFormat.getDateInstance(DateFormat.LONG)
            // A null parse result falls back to the raw string, so an odd value is still shown
            // rather than hidden.
            isoFormat.parse(dateString)?.let { localFormat.format(it) } ?: dateString
        } catch (e: Exception) {
            dateString
        }
    } else {
        null
    }

    // Starts at today and is rebuilt on every recomposition, so the picker opens on the latest
    // stored date.
    val defaultDate = Calendar.getInstance()
    if (dateString.isNotEmpty()) {
        try {
            val isoFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            isoFormat.parse(dateString)?.let { defaultDate.time = it }
        } catch (e: Exception) {
            // Keeps today's date when the value can't be parsed
        }
    }

    val bgColor = ThemeManager.background.toArgb()
    val primaryColor = ThemeManager.button1.toArgb()
    val secondaryColor = ThemeManager.secondary.toArgb()
    val shape = RoundedCornerShape(ThemeManager.radiusButton)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ThemeManager.surface2)
            .border(2.dp, ThemeManager.surface2, shape)
            .clickable {
                // The listener gets a zero-based month, hence month + 1: picking 5 March 2024
                // gives month 2 and the string "2024-03-05". Locale.US keeps the digits ASCII on
                // any device locale.
                val dialog = DatePickerDialog(
                    context,
                    { _, year, month, dayOfMonth ->
                        onDateChange(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth))
                    },
                    defaultDate.get(Calendar.YEAR),
                    defaultDate.get(Calendar.MONTH),
                    defaultDate.get(Calendar.DAY_OF_MONTH)
                )
                // Must run before show(), since the listener it sets only fires when the dialog is
                // shown.
                applySdkThemeToDialog(dialog, bgColor, primaryColor, secondaryColor)
                dialog.show()
            }
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingLG),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Order of preference is the formatted date, then the question's own placeholder, then the
        // SDK's default placeholder string.
        Text(
            text = displayDate ?: question.placeholder ?: stringResource(R.string.questionnaire_placeholder_date),
            modifier = Modifier.weight(1f),
            color = if (hasDate) ThemeManager.pillText else ThemeManager.placeholder,
            style = DiditTypography.body
        )
        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
        Icon(
            imageVector = Icons.Filled.DateRange,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = ThemeManager.pillText
        )
    }
}

/**
 * Works on any AlertDialog, DatePickerDialog included. Setting the show listener replaces any one
 * set earlier on the same dialog.
 */
fun applySdkThemeToDialog(dialog: AlertDialog, bgColor: Int, primaryColor: Int, secondaryColor: Int) {
    dialog.window?.setBackgroundDrawable(ColorDrawable(bgColor))
    // Button colors can only be set once the dialog has created its buttons
    dialog.setOnShowListener {
        // The safe call skips a button the dialog doesn't have.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(primaryColor)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(secondaryColor)
    }
}
