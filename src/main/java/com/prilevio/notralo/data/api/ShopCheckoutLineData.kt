/*
 * Gson-mapped checkout line for one product, carrying quantity plus unit price and subtotal as
 * Long amounts.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class ShopCheckoutLineData(
    @SerializedName("product_id")
    val productId: String,
    val title: String,
    val quantity: Int,
    @SerializedName("unit_price")
    val unitPrice: Long,
    val subtotal: Long,
)
