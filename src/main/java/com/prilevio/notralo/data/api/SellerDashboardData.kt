/*
 * Seller dashboard payload read from JSON with Gson, nesting wallet totals, order statistics,
 * recent orders and any pending withdrawal batch beside the shop, payment and referral links.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * The URL and referral fields are nullable, so absent keys are allowed; recentOrders defaults to
 * null rather than an empty list, so callers must handle null as well as empty.
 */
data class SellerDashboardData(
    @SerializedName("seller_link_id") val sellerLinkId: String,
    @SerializedName("display_name") val displayName: String,
    val slug: String,
    @SerializedName("product_count") val productCount: Int,
    @SerializedName("shop_url") val shopUrl: String?,
    @SerializedName("seller_payment_url") val sellerPaymentUrl: String?,
    @SerializedName("referral_url") val referralUrl: String?,
    @SerializedName("referral_code") val referralCode: String?,
    @SerializedName("referral_enabled") val referralEnabled: Boolean = false,
    val wallet: SellerWalletData,
    val orders: SellerOrderStatsData,
    @SerializedName("recent_orders") val recentOrders: List<SellerRecentOrderData>? = null,
    @SerializedName("available_to_withdraw") val availableToWithdraw: Long,
    @SerializedName("withdrawal_pin_set") val withdrawalPinSet: Boolean = false,
    @SerializedName("withdrawal_pin_updated_at") val withdrawalPinUpdatedAt: String? = null,
    @SerializedName("pending_withdrawal_batch") val pendingWithdrawalBatch: PendingWithdrawalBatchData?
)
