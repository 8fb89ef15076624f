/*
 * Request body naming a transaction and the payment method used to fund it.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class PaymentFundRequest(
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("payment_method") val paymentMethod: String,
)
