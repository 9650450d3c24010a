/*
 * Builds an item's key from its index and the item at that index.
 */
package com.norrovel.shared

class KeyOfIndexedItem(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
