/*
 * Key function that returns null for every item, whatever is passed in.
 */
package com.garvevan.services.feature.orders

object OrdersScreenNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
