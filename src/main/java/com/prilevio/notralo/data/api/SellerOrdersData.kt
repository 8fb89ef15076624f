/*
 * One page of seller orders with its total, page, per_page and has_more values, which Gson maps
 * from snake_case keys.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class SellerOrdersData(
    val orders: List<SellerRecentOrderData> = emptyList(),
    val total: Int,
    val page: Int,
    @SerializedName("per_page") val perPage: Int,
    @SerializedName("has_more") val hasMore: Boolean,
)
