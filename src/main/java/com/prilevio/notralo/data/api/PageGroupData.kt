/*
 * A named group of pages, identified by id; its page list defaults to empty.
 */
package com.prilevio.notralo.data.api

data class PageGroupData(
    val id: String,
    val name: String,
    val pages: List<PageItemData> = emptyList(),
)
