/*
 * Thin wrapper over material3 ModalBottomSheet that fixes the sheet state, shape and drag handle.
 * Callers set only dismiss, modifier, color and content.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The SDK's modal bottom sheet: fully expanded, rounded top corners, themed background;
 * [onDismiss] runs when the user swipes it away or taps outside.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SdkBottomSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = ThemeManager.background,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height, and a null dragHandle
    // removes the handle; only the top corners are rounded, with the extra-large radius.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = DiditDimensions.radiusExtraLarge, topEnd = DiditDimensions.radiusExtraLarge),
        containerColor = containerColor,
        dragHandle = null,
        content = content,
    )
}
