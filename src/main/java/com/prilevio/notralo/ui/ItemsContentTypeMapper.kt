/*
 * Adapts a per-item content-type function into an index lookup over a fixed item list.
 */
package com.prilevio.notralo.ui

import com.prilevio.notralo.data.api.NotificationItemData

class ItemsContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<NotificationItemData>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
