/*
 * Withdrawal result read by Gson, holding the requested amount, fee and paid-out amount as Long,
 * plus a status string.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class WalletWithdrawalData(
    @SerializedName("withdrawal_id") val withdrawalId: String,
    @SerializedName("requested_amount") val requestedAmount: Long,
    @SerializedName("fee_charged") val feeCharged: Long,
    @SerializedName("amount_paid_out") val amountPaidOut: Long,
    val status: String,
)
