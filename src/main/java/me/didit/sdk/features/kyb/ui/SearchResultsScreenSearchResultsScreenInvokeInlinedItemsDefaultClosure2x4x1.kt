package me.didit.sdk.features.kyb.ui

object SearchResultsScreenSearchResultsScreenInvokeInlinedItemsDefaultClosure2x4x1 : (Any?) -> Nothing? {
    public override fun invoke(it: Any?): Nothing? {
        return null
    }
}
