/*
 * Draws a 24 dp channel icon as a composable function object, using a channel captured when the
 * object is built. That channel may be null and is passed unchanged to channelIconRes.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.features.phone.components.channelIconRes
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.ui.theme.ThemeManager

internal class PhoneVerificationViewAlternateChannelIcon(
  private val alternateChannel: PhoneChannel?,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // The null content description marks the icon as decorative for accessibility services.
    Icon(
      painter = painterResource(channelIconRes(alternateChannel)),
      contentDescription = null,
      modifier = Modifier.size(24.dp),
      tint = ThemeManager.buttonText2,
    )
  }
}
