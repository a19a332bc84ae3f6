package com.android.studio.ml.journeys.view

class JourneyActionsIndexedContentType(private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * Returning null for every index puts all items in one content type.
     */
    override fun invoke(index: Int): Any? {
        // The item is still looked up, but no content type is reported.
        items[index]
        return null
    }
}
