/*
 * Models one store's detail as read from JSON, mapping snake_case keys to Kotlin properties
 * through SerializedName.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Carries the store's product list where StoreItemData carries only a product count.
 */
data class StoreDetailData(
    @SerializedName("seller_link_id")
    val sellerLinkId: String,

    @SerializedName("display_name")
    val displayName: String,

    val slug: String,

    @SerializedName("shop_url")
    val shopUrl: String?,

    @SerializedName("is_verified")
    val isVerified: Boolean,

    @SerializedName("profile_photo_url")
    val profilePhotoUrl: String? = null,

    val products: List<ProductData> = emptyList()
)
