/*
 * Content-type function that returns null for every item, so all items share one content type.
 */
package me.didit.sdk.features.kyb.ui

object SearchResultsScreenItemsDefaultContentType : (Any?) -> Nothing? {
    public override fun invoke(it: Any?): Nothing? {
        return null
    }
}
