package me.didit.sdk.features.kyb.components

import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Lambda
import me.didit.sdk.R
import resources.StringLookup
import textui.TextComponents
import textunits.TextUnitValues

/** Placeholder text of the legal address field, 14 sp. */
internal object ComposableSingletonsCompanyFormFieldsKtClosure15 : Lambda<Unit>(2), (Composer, Int) -> Unit {
    override fun invoke(changed: Composer, obj: Int) {
        // Nothing changed since the last composition: skip it
        if ((obj and 0xb) == 2) {
            if (changed.skipping) {
                changed.skipToGroupEnd()
                return
            }
        }
        TextComponents.text(StringLookup.string(changed, R.string.kyb_field_legal_address_placeholder), null, 0L, TextUnitValues.fromSp(14), null, 0L, null, null, 0L, 0, false, 0, 0, null, changed, 3072, 0, 131062)
    }
}
