/*
 * Maps a list index to the content type of the item at that index.
 */
package com.garvevan.services.feature.wallet

internal class SupportTicketContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
