package me.didit.sdk.features.kyb.components

// Default content type: none for every item.
object StateListNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every row in the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
