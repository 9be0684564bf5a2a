package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Lambda
import me.didit.sdk.ui.theme.ThemeManager
import textui.TextComponents

/** "Cancel" label of a text button, in the secondary theme color. */
internal object ComposableSingletonsCompanyFormFieldsKtClosure8 : Lambda<Unit>(3), (RowScope, Composer, Int) -> Unit {
    override fun invoke(scope: RowScope, changed: Composer, obj: Int) {
        // Nothing changed since the last composition: skip it
        if ((obj and 0x51) == 16) {
            if (changed.skipping) {
                changed.skipToGroupEnd()
                return
            }
        }
        TextComponents.text("Cancel", null, ThemeManager.secondary.value.toLong(), 0L, null, 0L, null, null, 0L, 0, false, 0, 0, null, changed, 6, 0, 131066)
    }
}
