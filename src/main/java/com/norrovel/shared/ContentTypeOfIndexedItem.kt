package com.norrovel.shared

class ContentTypeOfIndexedItem(private val items: List<Any>) : (Int) -> Any? {
    /**
     * Always returns null, but reading the item still throws on a bad index.
     */
    override fun invoke(index: Int): Any? {
        // The item is read only for the index check; no content type is reported.
        items[index]
        return null
    }
}
