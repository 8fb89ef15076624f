/*
 * One payment step of a product, decoded from JSON, with the delivery_days key mapped to
 * deliveryDays.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class ProductMilestoneData(
    val position: Int,
    val title: String,
    val description: String? = null,
    val amount: Long,
    @SerializedName("delivery_days") val deliveryDays: Int,
)
