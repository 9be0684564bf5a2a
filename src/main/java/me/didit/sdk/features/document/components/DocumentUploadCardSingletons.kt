/*
 * Holds two composable close icons for the document upload card, each labelled with the remove
 * string and tinted with the pill text color. As object vals, each is created once and shared by
 * every caller.
 */
package me.didit.sdk.features.document.components

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Composable lambdas used by the document upload card.
 */
internal object DocumentUploadCardSingletons {
    /**
     * With no modifier given, the icon keeps Material's default 24 dp size.
     */
    val lambda1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.common_remove),
            tint = ThemeManager.pillText
        )
    }
    /**
     * Same content as lambda1 but a separate instance, so the two can be referenced independently.
     */
    val lambda2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.common_remove),
            tint = ThemeManager.pillText
        )
    }
}
