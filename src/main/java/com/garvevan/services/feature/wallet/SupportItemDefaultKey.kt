package com.garvevan.services.feature.wallet

// Default content type for list items: always null
internal object SupportItemDefaultKey : (Any?) -> Any? {
    /**
     * Returning null for every item gives all items the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
