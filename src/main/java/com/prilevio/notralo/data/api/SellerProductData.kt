/*
 * Holds one seller product decoded from JSON, with @SerializedName mapping snake_case keys such as
 * stock_qty and image_urls onto Kotlin properties.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Each milestone reuses ProductMilestoneData; when built in Kotlin without them, the lists start
 * empty and paymentType and paymentMode take "single" and "full_order".
 */
data class SellerProductData(
    val id: String,
    val title: String,
    val description: String?,
    val price: Long,
    @SerializedName("stock_qty") val stockQty: Int,
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("image_url") val imageUrl: String?,
    @SerializedName("image_urls") val imageUrls: List<String> = emptyList(),
    @SerializedName("product_url") val productUrl: String? = null,
    @SerializedName("payment_type") val paymentType: String = "single",
    @SerializedName("payment_mode") val paymentMode: String = "full_order",
    val milestones: List<ProductMilestoneData> = emptyList(),
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("category_path") val categoryPath: String? = null
)
