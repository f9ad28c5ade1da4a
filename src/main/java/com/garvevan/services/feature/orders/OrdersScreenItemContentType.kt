/*
 * Adapts a per-item content type function to take an index, looking up the item in the list first.
 */
package com.garvevan.services.feature.orders

class OrdersScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
