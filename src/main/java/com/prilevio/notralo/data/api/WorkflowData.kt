/*
 * Gson model for a transaction's dispute workflow, tying the transaction and caller's role to its
 * disputes, evidence, an optional continuation and the buyer's refund wallet.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class WorkflowData(
    @SerializedName("transaction_id") val transactionId: String,
    val role: String,
    @SerializedName("server_time") val serverTime: String?,
    val disputes: List<WorkflowDispute> = emptyList(),
    val evidence: List<DisputeEvidenceData> = emptyList(),
    val continuation: WorkflowContinuation? = null,
    @SerializedName("buyer_wallet") val buyerWallet: RefundWallet? = null
)
