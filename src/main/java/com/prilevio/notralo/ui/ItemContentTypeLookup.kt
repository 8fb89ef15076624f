package com.prilevio.notralo.ui

/** Content-type lookup by index; captures only the supplied function and item list. */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same bounds rule as the key lookup: an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
