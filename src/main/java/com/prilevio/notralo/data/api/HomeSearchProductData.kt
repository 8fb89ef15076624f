/*
 * Gson model of one product hit in a home search, carrying the seller store's name, slug and
 * verified flag beside the product fields.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Stock comes twice, as the count stockQty and the separate inStock flag.
 */
data class HomeSearchProductData(
    val id: String,
    val title: String,
    val description: String?,
    val price: Long,
    @SerializedName("stock_qty") val stockQty: Int,
    @SerializedName("in_stock") val inStock: Boolean,
    @SerializedName("image_url") val imageUrl: String?,
    @SerializedName("seller_link_id") val sellerLinkId: String,
    @SerializedName("store_name") val storeName: String,
    @SerializedName("store_slug") val storeSlug: String,
    @SerializedName("store_verified") val storeVerified: Boolean
)
