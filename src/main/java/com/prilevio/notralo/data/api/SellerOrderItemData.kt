/*
 * One order line; Gson reads unit_price into unitPrice, and the other keys match the field names.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class SellerOrderItemData(
    val title: String,
    @SerializedName("unit_price") val unitPrice: Long,
    val quantity: Int,
    val total: Long,
)
