/*
 * Turns a list index into the content type the selector gives for that item.
 */
package com.prilevio.notralo.ui

class ItemContentType(
    private val contentTypeSelector: Any?.() -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return items[index].contentTypeSelector()
    }
}
