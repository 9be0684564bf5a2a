/*
 * Picks one of two dialog layouts depending on whether a buttons slot is given. Both layouts
 * receive the same container color, shape, modifier and dismiss callback.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The SDK's alert dialog, themed from [ThemeManager]:
 * - With [confirmButton] / [dismissButton] it is a material3 AlertDialog.
 * - With a [buttons] slot the buttons are laid out by the caller, below the title and text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SdkAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    containerColor: Color = ThemeManager.background,
    containerShape: Shape = RoundedCornerShape(DiditDimensions.radiusPanel),
    buttons: (@Composable () -> Unit)? = null,
) {
    // Without a buttons slot the material3 AlertDialog is used. confirmButton is wrapped in a
    // lambda because that parameter must be non-null there, so a null confirm leaves an empty
    // slot. Title and text colors come from ThemeManager only in this path.
    if (buttons == null) {
        AlertDialog(
            onDismissRequest = onDismissRequest,
            confirmButton = { confirmButton?.invoke() },
            modifier = modifier,
            dismissButton = dismissButton,
            icon = icon,
            title = title,
            text = text,
            shape = containerShape,
            containerColor = containerColor,
            titleContentColor = ThemeManager.primary,
            textContentColor = ThemeManager.secondary,
        )
        return
    }
    // With a buttons slot, confirmButton and dismissButton are ignored, and the content is drawn
    // on a Surface inside BasicAlertDialog.
    BasicAlertDialog(onDismissRequest = onDismissRequest, modifier = modifier) {
        Surface(shape = containerShape, color = containerColor) {
            // XL padding goes around the content and LG spacing between items; an absent icon,
            // title or text emits nothing, so it adds no gap.
            Column(
                modifier = Modifier.padding(DiditDimensions.spacingXL),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
            ) {
                if (icon != null) {
                    // The icon is centered by a full-width Box, while title, text and buttons keep
                    // the Column's start alignment.
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { icon() }
                }
                title?.invoke()
                text?.invoke()
                buttons()
            }
        }
    }
}
