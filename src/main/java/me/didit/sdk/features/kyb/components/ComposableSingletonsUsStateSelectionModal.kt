/*
 * Stores the search field's clear icon as one composable held in an object, so the same lambda
 * instance is reused rather than rebuilt on each recomposition.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.ThemeManager

internal object ComposableSingletonsUsStateSelectionModal {
  // The clear ("cancel") icon of the search field
  internal val lambda_1: @Composable () -> Unit = {
    Icon(
      Icons.Default.Clear,
      stringResource(
        R.string.common_cancel
      ),
      Modifier.size(17.dp),
      ThemeManager.surface1
    )
  }
}
