/*
 * Gson-mapped seller withdrawal tracking response that combines permission flags, payout amounts
 * and past withdrawals.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class SellerTrackWithdrawalData(
    val channel: String,
    @SerializedName("track_allowed") val trackAllowed: Boolean,
    val message: String,
    @SerializedName("master_dashboard_available") val masterDashboardAvailable: Boolean = false,
    @SerializedName("payout_mode") val payoutMode: String = "manual",
    val available: Long = 0,
    val fee: Long = 0,
    val net: Long = 0,
    val minimum: Long = 0,
    @SerializedName("can_withdraw") val canWithdraw: Boolean = false,
    val withdrawals: List<RefundWithdrawal> = emptyList()
)
