/*
 * Uses each state's code as its lazy-list key, so codes in one list must be unique.
 */
package me.didit.sdk.features.kyb.components

import me.didit.sdk.features.kyb.UsState

internal object StateListItemKey : (UsState) -> Any {
    override fun invoke(state: UsState): Any = state.code
}
