/*
 * Returns null for any item, so rows get no content type.
 */
package me.didit.sdk.features.document.components

object CountryListNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
