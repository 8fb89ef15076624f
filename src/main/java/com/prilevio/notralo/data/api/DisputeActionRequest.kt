/*
 * Payload for a dispute action; Gson writes both ids under snake_case keys, and response is null
 * unless given.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class DisputeActionRequest(
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("dispute_id") val disputeId: String,
    val action: String,
    val response: String? = null
)
