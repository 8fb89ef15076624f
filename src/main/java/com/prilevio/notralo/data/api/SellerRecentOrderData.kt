/*
 * Gson-mapped seller order entry; SerializedName maps the snake_case JSON keys to camelCase
 * properties.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class SellerRecentOrderData(
    @SerializedName("transaction_id") val transactionId: String,
    val title: String,
    @SerializedName("buyer_name") val buyerName: String?,
    @SerializedName("buyer_contact") val buyerContact: String?,
    val amount: Long,
    val currency: String,
    val status: String,
    @SerializedName("created_at") val createdAt: String,
    val items: List<SellerOrderItemData>? = null
)
