package com.prilevio.notralo.ui

/** Extracted contentType lookup; captures only the supplied function and item list. */
private class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Same bounds rule as the key lookup: an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
