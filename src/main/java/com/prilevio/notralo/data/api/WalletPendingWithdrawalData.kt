/*
 * Holds a pending withdrawal as Gson reads it, and @SerializedName maps snake_case JSON keys such
 * as requested_at onto camelCase properties.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class WalletPendingWithdrawalData(
    val id: String,
    @SerializedName("requested_amount") val requestedAmount: Long,
    @SerializedName("fee_charged") val feeCharged: Long,
    @SerializedName("amount_paid_out") val amountPaidOut: Long,
    val status: String,
    @SerializedName("requested_at") val requestedAt: String,
)
