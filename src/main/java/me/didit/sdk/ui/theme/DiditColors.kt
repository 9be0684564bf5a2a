/*
 * Fixed default palette: ThemeManager starts its observable colours from these values. It falls
 * back to them when a white-label colour is missing or unparsable, and restores them on reset.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.graphics.Color

object DiditColors {
    val background = Color(0xFFFEFEFEL)
    val onBackground = Color(0xFF191919L)
    val primary = Color(0xFF1A1A1AL)
    val secondary = Color(0xFF9DA1A1L)
    val button1 = Color(0xFF2667FFL)
    val button2 = Color(0xFFF8F8F8L)
    val buttonText1 = Color(0xFFFFFFFFL)
    val buttonText2 = Color(0xFF1A1A1AL)
    val panel = Color(0xFF2667FFL)
    val panel10 = Color(0xFF191919L)
    val onPanel1 = Color(0xFF6E6E73L)
    val onPanel2 = Color(0xFFF8F8F8L)
    val pillText = Color(0xFF111827L)
    val gray200 = Color(0xFFE5E7EBL)
    val gray400 = Color(0xFF9CA3AFL)
    val gray500 = Color(0xFF6B7280L)
    /**
     * success, error and warning have no ThemeManager counterpart, so a white label never
     * overrides them; DiditTheme reads error from here directly.
     */
    val success = Color(0xFF41D97FL)
    val error = Color(0xFFFF4141L)
    val warning = Color(0xFFFF7426L)
}
