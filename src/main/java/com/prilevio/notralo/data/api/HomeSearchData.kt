/*
 * Gson model of search results for a query, split into stores and products.
 */
package com.prilevio.notralo.data.api

data class HomeSearchData(
    val query: String,
    val stores: List<StoreItemData> = emptyList(),
    val products: List<HomeSearchProductData> = emptyList(),
    val total: Int = 0
)
