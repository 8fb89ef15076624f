/*
 * Holds a checkout result parsed from JSON, with the amount and escrow fee as whole Long numbers
 * and the line items defaulting to empty.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class ShopCheckoutData(
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("buyer_code") val buyerCode: String,
    val amount: Long,
    @SerializedName("escrow_fee_charged") val escrowFeeCharged: Long,
    val currency: String,
    val status: String,
    val items: List<ShopCheckoutLineData> = emptyList(),
)
