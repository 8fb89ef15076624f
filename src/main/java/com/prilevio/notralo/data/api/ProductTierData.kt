/*
 * One sales tier decoded from JSON, mapping min_sales_amount and product_limit onto properties,
 * with an optional label.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class ProductTierData(
    val label: String? = null,
    @SerializedName("min_sales_amount") val minSalesAmount: Long,
    @SerializedName("product_limit") val productLimit: Int,
)
