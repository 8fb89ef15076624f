/*
 * Reports the payment module's status, verification mode and active gateway.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Unless given, the environment is "unknown", the poll interval is 5 seconds and webhooks are off.
 */
data class PaymentModuleStatusData(
    val status: String,
    @SerializedName("verification_mode") val verificationMode: String,
    @SerializedName("active_gateway") val activeGateway: String,
    val environment: String = "unknown",
    @SerializedName("poll_interval_seconds") val pollIntervalSeconds: Int = 5,
    @SerializedName("webhooks_used") val webhooksUsed: Boolean = false,
)
