/*
 * Adapts a per-item content-type function to an index-based lookup into the item list.
 */
package com.garvevan.services.feature.wallet

internal class SupportItemContentType(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
