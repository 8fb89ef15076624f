/*
 * Carries a seller's profile from JSON, mapping snake_case keys to properties; only sellerLinkId,
 * displayName, phone, slug and shopUrl have no default, and shopUrl may be null.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * displayNameNextChangeAt stays a raw string rather than a parsed time, and canChangeDisplayName
 * defaults to false, so a missing flag reads as not allowed.
 */
data class SellerProfileData(
    @SerializedName("seller_link_id") val sellerLinkId: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("seller_name") val sellerName: String? = null,
    val email: String? = null,
    val phone: String,
    val slug: String,
    @SerializedName("shop_url") val shopUrl: String?,
    @SerializedName("is_verified") val isVerified: Boolean = false,
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("identity_type") val identityType: String? = null,
    @SerializedName("identity_number") val identityNumber: String? = null,
    @SerializedName("profile_photo_url") val profilePhotoUrl: String? = null,
    @SerializedName("display_name_next_change_at") val displayNameNextChangeAt: String? = null,
    @SerializedName("can_change_display_name") val canChangeDisplayName: Boolean = false
)
