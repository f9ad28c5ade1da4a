package com.garvevan.services.feature.notifications

// LazyColumn default `contentType` lambda for the notifications list.
internal object DefaultContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item in the list gets a content type of its own.
     */
    override fun invoke(item: Any?): Any? = null
}
