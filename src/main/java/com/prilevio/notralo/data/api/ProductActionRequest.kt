/*
 * Request body naming an action to apply to one product.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only productId and action are required, and every other field defaults to null.
 */
data class ProductActionRequest(
    @SerializedName("product_id") val productId: String,
    val action: String,
    val title: String? = null,
    val description: String? = null,
    val price: Long? = null,
    @SerializedName("stock_qty") val stockQty: Int? = null,
    @SerializedName("payment_type") val paymentType: String? = null,
    @SerializedName("payment_mode") val paymentMode: String? = null,
    val milestones: List<ProductMilestoneData>? = null,
    @SerializedName("category_id") val categoryId: String? = null,
)
