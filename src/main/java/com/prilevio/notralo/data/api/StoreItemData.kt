/*
 * Models one store entry in a list as read from JSON, with snake_case keys mapped through
 * SerializedName.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Shares its identity fields with StoreDetailData but reports a product count instead of the
 * products.
 */
data class StoreItemData(
    @SerializedName("seller_link_id")
    val sellerLinkId: String,

    @SerializedName("display_name")
    val displayName: String,

    val slug: String,

    @SerializedName("shop_url")
    val shopUrl: String?,

    @SerializedName("product_count")
    val productCount: Int,

    @SerializedName("is_verified")
    val isVerified: Boolean,

    @SerializedName("profile_photo_url")
    val profilePhotoUrl: String? = null
)
