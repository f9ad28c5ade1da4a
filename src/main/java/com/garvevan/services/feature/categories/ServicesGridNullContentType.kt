/*
 * A content-type function that returns null for every item it receives.
 */
package com.garvevan.services.feature.categories

private object ServicesGridNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
