/*
 * A key or content-type function that ignores its input and always returns null.
 */
package com.garvevan.services.feature.wallet

object SupportConversationNoKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
