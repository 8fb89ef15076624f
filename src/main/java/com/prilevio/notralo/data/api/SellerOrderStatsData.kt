/*
 * Order counts for each status plus the total_escrowed sum, which Gson reads, mapping
 * dispute_settled and total_escrowed onto camelCase fields.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class SellerOrderStatsData(
    val total: Int,
    val paid: Int,
    @SerializedName("total_escrowed") val totalEscrowed: Long,
    val created: Int,
    val funded: Int,
    val delivered: Int,
    val released: Int,
    val disputed: Int,
    @SerializedName("dispute_settled") val disputeSettled: Int,
    val refunded: Int,
    val cancelled: Int,
)
