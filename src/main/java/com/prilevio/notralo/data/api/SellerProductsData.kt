/*
 * Wraps a seller's product list with its product count, product limit, total sales and an optional
 * next tier, read from snake_case JSON keys.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class SellerProductsData(
    val products: List<SellerProductData> = emptyList(),
    @SerializedName("product_count") val productCount: Int,
    @SerializedName("product_limit") val productLimit: Int,
    @SerializedName("total_sales") val totalSales: Long,
    @SerializedName("next_tier") val nextTier: ProductTierData? = null
)
