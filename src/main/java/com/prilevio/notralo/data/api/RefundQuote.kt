/*
 * Withdrawal quote read from JSON: Long amounts, a canWithdraw flag and a quoteId, with payoutMode
 * falling back to manual when not supplied.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class RefundQuote(
    val gross: Long,
    val fee: Long,
    val net: Long,
    val minimum: Long,
    @SerializedName("can_withdraw") val canWithdraw: Boolean,
    @SerializedName("quote_id") val quoteId: String,
    @SerializedName("payout_mode") val payoutMode: String = "manual",
)
