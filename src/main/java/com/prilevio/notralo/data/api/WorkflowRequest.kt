/*
 * Describes one workflow action on a dispute within a transaction, as a Gson-mapped JSON body.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Annotated names map to snake_case keys; fields after action default to null.
 */
data class WorkflowRequest(
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("dispute_id") val disputeId: String,
    val action: String,
    val message: String? = null,
    @SerializedName("buyer_amount") val buyerAmount: Long? = null,
    @SerializedName("offer_id") val offerId: String? = null,
    val duration: Int? = null,
    val unit: String? = null,
    val confirm: String? = null,
    @SerializedName("client_request_id") val clientRequestId: String? = null
)
