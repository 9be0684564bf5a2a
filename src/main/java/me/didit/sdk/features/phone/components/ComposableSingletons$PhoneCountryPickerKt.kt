package me.didit.sdk.features.phone.components

import androidx.compose.foundation.layout.c_2
import icons.Icons
import lambdas.ComposableLambda
import material.IconComposables
import me.didit.sdk.ui.theme.ThemeManager
import modifier.Modifier
import runtime.Composer
import runtime.ComposerImpl
import vector.ImageVector

internal object `ComposableSingletons$PhoneCountryPickerKt` {
    var `lambda-1` = ComposableLambda(-1912113529, ::clearIcon, false)

    // Draws the "Clear" icon tinted with the theme's surface1 color.
    private fun clearIcon(composer: Composer, i: Int) {
        if ((i and 11) == 2) {
            val composerImpl = composer as ComposerImpl
            if (composerImpl.getSkipping()) {
                composerImpl.skipToGroupEnd()
                return
            }
        }
        val imageVector: ImageVector = Icons.getClear()
        val surface1 = ThemeManager.INSTANCE.getSurface1_0d7_KjU()
        IconComposables.icon(imageVector, "Clear", c_2.m(Modifier.INSTANCE, 17f), surface1, composer, 432, 0)
    }
}
