/*
 * Carries a transaction id, role and email, with the id sent under the transaction_id JSON key.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class TransactionRecoveryRequest(
    @SerializedName("transaction_id") val transactionId: String,
    val role: String,
    val email: String,
)
