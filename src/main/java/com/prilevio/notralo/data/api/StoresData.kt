/*
 * Wraps a list of store entries together with a separately supplied total.
 */
package com.prilevio.notralo.data.api

data class StoresData(
    val stores: List<StoreItemData> = emptyList(),

    val total: Int = 0
)
