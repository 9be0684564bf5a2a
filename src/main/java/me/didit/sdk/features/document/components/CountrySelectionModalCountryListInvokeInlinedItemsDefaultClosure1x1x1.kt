package me.didit.sdk.features.document.components

object CountrySelectionModalCountryListInvokeInlinedItemsDefaultClosure1x1x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
