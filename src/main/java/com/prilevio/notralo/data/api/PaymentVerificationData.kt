/*
 * Gson-mapped result of a payment status check, with snake_case JSON keys bound to camelCase
 * fields through SerializedName.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * pollAgain says whether to repeat the check, and recommendedPollSeconds has a Kotlin default of 5
 * seconds.
 */
data class PaymentVerificationData(
    val reference: String,
    val gateway: String,
    @SerializedName("gateway_status") val gatewayStatus: String? = null,
    @SerializedName("verification_state") val verificationState: String? = null,
    @SerializedName("transaction_id") val transactionId: String,
    val funded: Boolean,
    @SerializedName("txn_status") val transactionStatus: String,
    @SerializedName("poll_again") val pollAgain: Boolean,
    @SerializedName("recommended_poll_seconds") val recommendedPollSeconds: Int = 5,
)
