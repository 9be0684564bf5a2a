/*
 * Builds the inner content of a send button as a composable function over RowScope. It reads two
 * Compose State values inside invoke, so the content recomposes whenever either one changes. While
 * isSendingCode is true it shows only a 24 dp spinner. Otherwise it shows the selected channel's
 * icon, a spacer and the label.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.features.phone.components.channelIconRes
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

internal class PhoneVerificationViewSendCodeButtonContent(
  private val sendText: String,
  private val isSendingCode: State<Boolean>,
  private val selectedChannel: State<PhoneChannel?>,
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(buttonScope: RowScope) {
    if (isSendingCode.value) {
      CircularProgressIndicator(
        modifier = Modifier.size(24.dp),
        color = ThemeManager.buttonText1,
        strokeWidth = 2.5.dp,
      )
    } else {
      // A null selected channel is still passed to channelIconRes. The icon is decorative and uses
      // the same tint as the spinner.
      Icon(
        painter = painterResource(channelIconRes(selectedChannel.value)),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = ThemeManager.buttonText1,
      )
      // Separates the icon from the label by the theme's small spacing.
      Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
      Text(
        text = sendText,
        style = DiditTypography.button,
      )
    }
  }
}
