/*
 * Gson model of a batch quote: Long totals for requested, fee and paid-out amounts, a minimum, and
 * a canWithdraw flag.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class BatchQuoteData(
    @SerializedName("quote_id")
    val quoteId: String,
    @SerializedName("total_requested")
    val totalRequested: Long,
    @SerializedName("total_fee")
    val totalFee: Long,
    @SerializedName("total_paid_out")
    val totalPaidOut: Long,
    @SerializedName("can_withdraw")
    val canWithdraw: Boolean,
    val minimum: Long,
)
