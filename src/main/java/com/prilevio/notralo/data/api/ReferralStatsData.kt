/*
 * Carries a referral summary that Gson maps from snake_case JSON keys, with each referred seller
 * nested as a ReferredSellerData entry.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only referralCode may be null; the last three fields default to zero or an empty list when the
 * object is built from Kotlin code.
 */
data class ReferralStatsData(
    @SerializedName("referral_code") val referralCode: String?,
    @SerializedName("referral_enabled") val referralEnabled: Boolean,
    @SerializedName("referred_sellers_count") val referredSellersCount: Int,
    @SerializedName("total_commission_earned") val totalCommissionEarned: Long,
    @SerializedName("effective_rate_percent") val effectiveRatePercent: Double,
    @SerializedName("pending_commission") val pendingCommission: Long = 0L,
    @SerializedName("available_balance") val availableBalance: Long = 0L,
    @SerializedName("referred_sellers") val referredSellers: List<ReferredSellerData> = emptyList(),
)
