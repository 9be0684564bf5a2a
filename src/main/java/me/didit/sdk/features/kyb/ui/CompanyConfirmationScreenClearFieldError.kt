/*
 * Removes one field's error from the shared error map; an absent key changes nothing.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class CompanyConfirmationScreenClearFieldError(
    private val fieldErrors: SnapshotStateMap<String, String>,
) : (String) -> Unit {
    override fun invoke(key: String) {
        fieldErrors.remove(key)
    }
}
