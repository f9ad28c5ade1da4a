/*
 * Turns a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.garvevan.services.feature.notifications

// LazyColumn per-item content-type adapter.
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
