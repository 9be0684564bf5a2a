/*
 * Renders a one-time-code entry as a row of boxes, fed by a 1 dp, almost transparent text field
 * that holds the real keyboard focus. The caller owns the code string: typed text is filtered and
 * trimmed in onValueChange, passed to onCodeChange, and comes back in as code. Two effects react
 * to state: one focuses the field and shows the keyboard shortly after start, the other fires
 * onCodeComplete and refocuses when a full code is cleared. Tapping the row also refocuses the
 * hidden field.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * 6-digit OTP code input component
 */
@Composable
fun OTPCodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
    codeLength: Int = 6,
    onCodeComplete: ((String) -> Unit)? = null,
    autoFocus: Boolean = true,
    modifier: Modifier = Modifier,
    alphanumeric: Boolean = false,
) {
    // Remembered so the hidden field, both effects and the row's click handler all share the one
    // requester across recompositions.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Auto-focus on start
    LaunchedEffect(autoFocus) {
        if (autoFocus) {
            // Keyed on autoFocus, so this runs again only when that flag changes. Any exception
            // from the focus request, such as the field not yet being attached, is discarded.
            kotlinx.coroutines.delay(300)
            try {
                focusRequester.requestFocus()
                keyboardController?.show()
            } catch (e: Exception) {
                // Ignore focus errors
            }
        }
    }

    // Track previous code length to detect when code was cleared programmatically
    var previousCodeLength by remember { mutableIntStateOf(code.length) }

    // Re-focus keyboard when code is cleared
    LaunchedEffect(code) {
        // Only refocus when code becomes empty right after it was complete
        if (code.isEmpty() && previousCodeLength == codeLength) {
            // Refocuses only on a drop from full to empty. With codeLength 6, a change from a
            // 6-character code to an empty one refocuses after 100 ms. A change from 3 characters
            // to empty does not.
            kotlinx.coroutines.delay(100)
            try {
                focusRequester.requestFocus()
                keyboardController?.show()
            } catch (e: Exception) {
                // Ignore focus errors
            }
        }
        // Notify when code is complete
        if (code.length == codeLength) {
            // The effect is keyed on code, so this fires once each time code changes to a
            // full-length value. If the initial code is already full, it fires on first
            // composition.
            onCodeComplete?.invoke(code)
        }
        // Updated last so the clear check above compares against the length seen on the previous
        // run.
        previousCodeLength = code.length
    }

    Box(
        modifier = modifier
    ) {
        // Nearly invisible input field that receives the keyboard input
        BasicTextField(
            value = code,
            onValueChange = { newValue ->
                // Filter to only allow numbers and limit length
                val filtered = newValue.filter { if (alphanumeric) it.isLetterOrDigit() else it.isDigit() }.take(codeLength)
                if (filtered != code) {
                    // Skips the callback when filtering changes nothing. In numeric mode, typing
                    // "a" after "12" still filters to "12", so no call is made. Pasting
                    // "12a3456789" with length 6 yields "123456".
                    onCodeChange(filtered)
                }
            },
            modifier = Modifier
                .focusRequester(focusRequester)
                .size(1.dp)
                .alpha(0.01f),
            keyboardOptions = KeyboardOptions(keyboardType = if (alphanumeric) KeyboardType.Ascii else KeyboardType.NumberPassword),
            singleLine = true
        )

        // Visual display
        Row(
            modifier = Modifier
                .clickable {
                    // Lets a tap anywhere on the boxes reopen the keyboard. Focus errors are
                    // ignored here as well.
                    try {
                        focusRequester.requestFocus()
                        keyboardController?.show()
                    } catch (e: Exception) {
                        // Ignore focus errors
                    }
                },
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
        ) {
            // The box whose index equals code.length is the active one: with "123" it is index 3.
            // When the code is full, no box is active.
            repeat(codeLength) { index ->
                DigitBox(
                    digit = code.getOrNull(index),
                    isActive = code.length == index,
                    isFocused = true
                )
            }
        }
    }
}

/**
 * Draws one slot. The active and focused slot gets a 2 dp button1 border, and every other slot
 * gets a 1 dp surface2 border. The slot shows its character if it has one, otherwise a cursor bar
 * when active, otherwise nothing.
 */
@Composable
private fun DigitBox(
    digit: Char?,
    isActive: Boolean,
    isFocused: Boolean
) {
    val borderColor = if (isActive && isFocused) {
        ThemeManager.button1
    } else {
        ThemeManager.surface2
    }

    val borderWidth = if (isActive && isFocused) 2.dp else 1.dp

    Box(
        modifier = Modifier
            .size(width = 44.dp, height = 52.dp)
            .background(ThemeManager.surface2, RoundedCornerShape(ThemeManager.radiusButton))
            .border(borderWidth, borderColor, RoundedCornerShape(ThemeManager.radiusButton)),
        contentAlignment = Alignment.Center
    ) {
        // A present character takes precedence over the cursor.
        if (digit != null) {
            // Show the digit
            Text(
                text = digit.toString(),
                color = ThemeManager.pillText,
                style = TextStyle(
                    fontSize = 27.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace
                )
            )
        } else if (isActive && isFocused) {
            // Show cursor only when active and focused
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .height(24.dp)
                    .background(ThemeManager.button1)
            )
        }
    }
}
