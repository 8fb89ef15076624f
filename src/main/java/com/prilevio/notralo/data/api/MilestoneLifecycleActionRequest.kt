package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * LifecycleActionRequest for one milestone of the transaction.
 */
data class MilestoneLifecycleActionRequest(
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("milestone_id") val milestoneId: String,
    val action: String,
    @SerializedName("extension_days") val extensionDays: Int? = null,
    val reason: String? = null,
    val category: String? = null,
    @SerializedName("requested_outcome") val requestedOutcome: String? = null
)
