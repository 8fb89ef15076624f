/*
 * Summary of one transaction read from JSON, with the amount held as a whole-number Long.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * When built in code without them, currency is "GHS", funding mode "full_order", milestone false,
 * and description and creation time null.
 */
data class MasterTransactionSummaryData(
    val id: String,
    val title: String,
    val description: String? = null,
    val amount: Long,
    val currency: String = "GHS",
    val status: String,
    val role: String,
    @SerializedName("is_milestone") val isMilestone: Boolean = false,
    @SerializedName("funding_mode") val fundingMode: String = "full_order",
    @SerializedName("created_at") val createdAt: String? = null,
)
