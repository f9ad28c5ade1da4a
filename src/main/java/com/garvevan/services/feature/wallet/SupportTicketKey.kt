/*
 * Maps a list index to the key of the item at that index.
 */
package com.garvevan.services.feature.wallet

internal class SupportTicketKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
