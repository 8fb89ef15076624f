/*
 * Gson model of a batch withdrawal result, mapping snake_case JSON keys onto Kotlin properties.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Both totals are Longs; payoutMode falls back to manual when the constructor is called without
 * it.
 */
data class BatchWithdrawalData(
    @SerializedName("batch_id")         val batchId: String,
    @SerializedName("txn_count")        val transactionCount: Int,
    @SerializedName("total_requested")  val totalRequested: Long,
    @SerializedName("total_paid_out")   val totalPaidOut: Long,
    val status: String,
    @SerializedName("payout_mode")      val payoutMode: String = "manual",
)
