package me.didit.sdk.features.kyb.components

// Default content type: none for every item.
object UsStateSelectionModalStateListInvokeInlinedItemsDefaultClosure1x1x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
