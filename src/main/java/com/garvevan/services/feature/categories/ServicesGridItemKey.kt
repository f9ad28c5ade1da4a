/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package com.garvevan.services.feature.categories

private class ServicesGridItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
