/*
 * Gson-mapped summary of a pending withdrawal batch: its id, total paid out as a Long, transaction
 * count and request time as a string.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * status defaults to "pending" and payoutMode to "manual", while transferState is nullable and
 * defaults to null.
 */
data class PendingWithdrawalBatchData(
    val id: String,
    @SerializedName("total_paid_out") val totalPaidOut: Long,
    @SerializedName("txn_count") val transactionCount: Int,
    @SerializedName("requested_at") val requestedAt: String,
    val status: String = "pending",
    @SerializedName("payout_mode") val payoutMode: String = "manual",
    @SerializedName("transfer_state") val transferState: String? = null,
)
