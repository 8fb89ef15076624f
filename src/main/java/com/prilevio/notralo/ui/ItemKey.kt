/*
 * Turns a list index into the key the selector derives from that item.
 */
package com.prilevio.notralo.ui

class ItemKey(
    private val keySelector: Any?.() -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = items[index].keySelector()
}
