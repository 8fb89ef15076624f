/*
 * Gson-mapped payment milestone sent with a checkout, giving its title, amount and delivery days.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class ShopCheckoutMilestoneRequest(
    val title: String,
    val amount: Long,
    @SerializedName("delivery_days")
    val deliveryDays: Int,
)
