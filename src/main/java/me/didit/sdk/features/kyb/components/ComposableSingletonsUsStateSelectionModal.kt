package me.didit.sdk.features.kyb.components

import Y4.M0_2
import Z4.b4_2
import B0.z1_2
import L0.g_2
import P0.p_2
import androidx.compose.foundation.layout.c_2
import androidx.compose.runtime.Composer
import me.didit.sdk.R
import me.didit.sdk.ui.theme.ThemeManager

internal object `ComposableSingletons$UsStateSelectionModalKt` {
  internal val lambda_1: Function2<*, *, *> =
    g_2(-1501969086, { composer: Composer, changed: Int ->
      // Redraws the cancel icon unless nothing changed and the composer may skip
      if (changed and 11 != 2 || !composer.skipping) {
        z1_2.b(
          M0_2.b(),
          b4_2.b(
            composer,
            R.string.common_cancel
          ),
          c_2.m(p_2.a, 17),
          ThemeManager.surface1,
          composer,
          384,
          0
        )
      } else {
        composer.skipToGroupEnd()
      }
    }, false)
}
