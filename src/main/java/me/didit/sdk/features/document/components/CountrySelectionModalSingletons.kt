/*
 * Holds three prebuilt composable lambdas for the country selection modal: a clear icon, an
 * uppercased current-location header and a thin divider. Because they are vals of an object, each
 * lambda is created once when the object is first accessed and is then shared by every caller. Two
 * of them take a LazyItemScope receiver, so they fit as item content inside a lazy list. The other
 * takes no receiver and can be passed wherever plain composable content is expected.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Composable lambdas used by the country selection modal.
 */
internal object CountrySelectionModalSingletons {
    /**
     * Uses the cancel string as the content description, so screen readers announce the icon's
     * action; it is drawn at 17 dp and tinted surface1.
     */
    val lambda1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = stringResource(R.string.common_cancel),
            modifier = Modifier.size(17.dp),
            tint = ThemeManager.surface1
        )
    }
    /**
     * Uppercasing with Locale.ROOT keeps the header text the same whatever the device locale is,
     * for example under Turkish casing rules.
     */
    val lambda2: @Composable LazyItemScope.() -> Unit = {
        Text(
            modifier = Modifier.padding(bottom = 4.dp),
            text = stringResource(R.string.country_current_location).uppercase(Locale.ROOT),
            style = DiditTypography.smallCaption,
            color = ThemeManager.surface1
        )
    }
    /**
     * Padding comes before height, so the Spacer measures 4 + 1.5 + 4 = 9.5 dp tall, and the
     * background fills only the inner 1.5 dp at 20% alpha.
     */
    val lambda3: @Composable LazyItemScope.() -> Unit = {
        // Thin divider line between list sections
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .height(1.5f.dp)
                .background(
                    color = ThemeManager.surface1.copy(alpha = 0.2f),
                    shape = RectangleShape
                )
        )
    }
}
