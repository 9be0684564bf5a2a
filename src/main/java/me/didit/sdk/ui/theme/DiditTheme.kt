package me.didit.sdk.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * The SDK's Material theme: the colour scheme follows [ThemeManager] (the session's white label,
 * or the Didit defaults), so material components that are not styled by hand match the SDK screens.
 */
@Composable
fun DiditTheme(content: @Composable () -> Unit) {
    // The scheme is rebuilt on every composition from ThemeManager state, so a white label applied
    // later re-themes material components. Error always stays DiditColors.error, and slots not
    // listed keep the light defaults.
    val colorScheme = lightColorScheme(
        primary = ThemeManager.button1,
        onPrimary = ThemeManager.buttonText1,
        secondary = ThemeManager.button2,
        onSecondary = ThemeManager.buttonText2,
        background = ThemeManager.background,
        onBackground = ThemeManager.onBackground,
        surface = ThemeManager.background,
        onSurface = ThemeManager.primary,
        onSurfaceVariant = ThemeManager.secondary,
        error = DiditColors.error,
    )
    MaterialTheme(colorScheme = colorScheme, content = content)
}
