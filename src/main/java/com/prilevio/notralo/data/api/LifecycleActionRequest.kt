/*
 * Request body naming a transaction and an action, with optional extension days, reason, category
 * and requested outcome; the SerializedName annotations map the camelCase fields to snake_case
 * JSON keys.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class LifecycleActionRequest(
    @SerializedName("transaction_id") val transactionId: String,
    val action: String,
    @SerializedName("extension_days") val extensionDays: Int? = null,
    val reason: String? = null,
    val category: String? = null,
    @SerializedName("requested_outcome") val requestedOutcome: String? = null
)
