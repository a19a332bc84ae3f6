/*
 * Builds a lazy-list key for an index from the index and its item.
 */
package com.android.studio.ml.journeys.view

class JourneyActionsIndexedKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
