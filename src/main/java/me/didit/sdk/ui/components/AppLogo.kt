/*
 * Renders a brand logo at a chosen height. When the theme provides a logo URL, it loads that
 * remote image; otherwise it shows the bundled drawable tinted with the theme's surface color. The
 * small variant only passes the smaller height.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import coil.compose.SubcomposeAsyncImage
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun AppLogo(
    modifier: Modifier = Modifier,
    height: Dp = DiditDimensions.logoHeightLarge,
) {
    // A null URL selects the bundled fallback branch below.
    val logoUrl = ThemeManager.logoUrl
    val logoColor = ThemeManager.surface1

    if (logoUrl != null) {
        // Nothing is drawn while the image loads; if loading fails, the tinted bundled logo takes
        // its place at the same height.
        SubcomposeAsyncImage(
            model = logoUrl,
            contentDescription = "Logo",
            contentScale = ContentScale.Fit,
            modifier = modifier.height(height),
            loading = {},
            error = { DiditLogoFallback(height, logoColor) },
        )
    } else {
        DiditLogoFallback(height, logoColor, modifier)
    }
}

@Composable
fun AppLogoSmall(modifier: Modifier = Modifier) {
    AppLogo(modifier = modifier, height = DiditDimensions.logoHeightSmall)
}

/**
 * Bundled logo drawable tinted with [tintColor], shown when no logo URL is set
 * or the remote logo fails to load.
 */
@Composable
private fun DiditLogoFallback(
    height: Dp,
    tintColor: Color,
    modifier: Modifier = Modifier,
) {
    // FillHeight scales the drawable to the given height, and its width follows the drawable's
    // aspect ratio.
    Image(
        painter = painterResource(id = R.drawable.didit_logo),
        contentDescription = "Acme",
        contentScale = ContentScale.FillHeight,
        colorFilter = ColorFilter.tint(tintColor),
        modifier = modifier.height(height),
    )
}
