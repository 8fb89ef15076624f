/*
 * Gson-mapped refund withdrawal with amounts held as Long, where the payout amount and request
 * time may be absent.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * fee and net are read from the JSON keys "fee_charged" and "amount_paid_out", so renaming these
 * properties leaves the mapping unchanged.
 */
data class RefundWithdrawal(
    val id: String,
    val status: String,
    @SerializedName("requested_amount") val requestedAmount: Long,
    @SerializedName("fee_charged") val fee: Long,
    @SerializedName("amount_paid_out") val net: Long?,
    @SerializedName("requested_at") val requestedAt: String?,
    @SerializedName("payout_mode") val payoutMode: String? = null,
)
