package me.didit.sdk.features.kyb.components

class UsStateSelectionModalStateListInvokeInlinedItemsDefaultClosure1x1x3<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
