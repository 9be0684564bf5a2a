/*
 * Holds four fixed composable lambdas as shared values: a confirmation label, an error title, a
 * faded phone placeholder and a small edit icon. Each one reads its strings and colours only when
 * it is invoked, so none of them keeps any state.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

object ComposableSingletons {
  /**
   * The RowScope receiver means only a caller that supplies a row scope can invoke this, though
   * the body never uses the receiver.
   */
  internal val `lambda-1`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.verification_ok))
  }

  internal val `lambda-2`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.verification_error_title))
  }

  internal val `lambda-3`: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.phone_placeholder),
      style = DiditTypography.body,
      color = ThemeManager.pillText.copy(alpha = 0.5f),
    )
  }

  internal val `lambda-4`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Edit,
      contentDescription = "Edit phone",
      modifier = Modifier.size(16.dp),
      tint = ThemeManager.secondary,
    )
  }
}
