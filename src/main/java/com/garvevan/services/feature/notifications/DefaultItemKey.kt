package com.garvevan.services.feature.notifications

// LazyColumn default `key` lambda for the notifications list.
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, which sends the list back to keying items by their position.
     */
    override fun invoke(item: Any?): Any? = null
}
