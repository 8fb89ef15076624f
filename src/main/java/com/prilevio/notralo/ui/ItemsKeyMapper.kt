/*
 * Turns a per-item key function into an index lookup; an out-of-range index throws.
 */
package com.prilevio.notralo.ui

import com.prilevio.notralo.data.api.NotificationItemData

class ItemsKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<NotificationItemData>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
