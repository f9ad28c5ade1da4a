/*
 * Adapts a per-item key function to take an index by passing it the list item at that index.
 */
package com.garvevan.services.feature.orders

class OrdersScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
