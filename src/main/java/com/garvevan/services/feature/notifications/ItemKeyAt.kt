package com.garvevan.services.feature.notifications

// Per-item key adapter for LazyColumn.
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws if the index is outside the bounds of items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
