/*
 * Checks ThemeManager.applyWhiteLabel: a valid hex colour is applied, an unparseable one keeps the
 * default, the button radius is taken in dp, and null restores the defaults. tearDown resets the
 * global theme after each test.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.session.WhiteLabelConfig
import me.didit.sdk.models.session.WhiteLabelCustomizationRaw
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeManagerTest {

    @After
    fun tearDown() = ThemeManager.reset()

    @Test
    fun whiteLabelColoursApplyAndBadColoursFallBackToDefaults() {
        val config = WhiteLabelConfig.from(
            WhiteLabelCustomizationRaw(colorPrimary = "#112233", colorButton1 = "not a colour", borderRadiusButtons = 4),
        )!!

        ThemeManager.applyWhiteLabel(config)

        assertEquals(Color(0xFF112233), ThemeManager.primary)
        assertEquals(DiditColors.button1, ThemeManager.button1)
        assertEquals(4.dp, ThemeManager.radiusButton)
        // The placeholder is derived from the pill text colour at half alpha, not set from the
        // config.
        assertEquals(ThemeManager.pillText.copy(alpha = 0.5f), ThemeManager.placeholder)

        ThemeManager.applyWhiteLabel(null)
        assertEquals(DiditColors.primary, ThemeManager.primary)
    }
}
