/*
 * Gson-mapped seller creation data that links a seller link, slug and shop URL with
 * master-account, referral and display settings.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Kotlin defaults apply only to instances built in code; because some parameters have no default,
 * Gson builds this class without its constructor, so absent JSON fields become null or false.
 */
data class SellerCreateData(
    @SerializedName("seller_link_id") val sellerLinkId: String,
    val slug: String,
    @SerializedName("shop_url") val shopUrl: String,
    @SerializedName("uses_master_account") val usesMasterAccount: Boolean = true,
    @SerializedName("master_account_id") val masterAccountId: String? = null,
    @SerializedName("referral_code") val referralCode: String?,
    @SerializedName("referral_enabled") val referralEnabled: Boolean = false,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("seller_name") val sellerName: String? = null,
    val email: String? = null,
    @SerializedName("referred_by") val referredBy: Boolean = false,
)
