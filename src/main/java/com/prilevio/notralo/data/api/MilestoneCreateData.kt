/*
 * Milestone input of title and amount, with optional deadline and delivery-day count defaulting to
 * null.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class MilestoneCreateData(
    val title: String,
    val amount: Long,
    val deadline: String? = null,
    @SerializedName("delivery_days") val deliveryDays: Int? = null,
)
