/*
 * Describes one product decoded from JSON, with @SerializedName mapping snake_case keys such as
 * stock_qty and image_urls onto camelCase properties.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Stock is carried twice, as a count and a flag, and milestones nests ProductMilestoneData
 * entries.
 */
data class ProductData(
    val id: String,
    val title: String,
    val description: String?,
    val price: Long,
    @SerializedName("stock_qty") val stockQty: Int,
    @SerializedName("in_stock") val inStock: Boolean,
    @SerializedName("image_url") val imageUrl: String?,
    @SerializedName("image_urls") val imageUrls: List<String> = emptyList(),
    @SerializedName("product_url") val productUrl: String? = null,
    @SerializedName("payment_type") val paymentType: String = "single",
    @SerializedName("payment_mode") val paymentMode: String = "full_order",
    val milestones: List<ProductMilestoneData> = emptyList(),
)
