/*
 * One request entry naming a product by product_id and a unit count.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class ShopCheckoutItemRequest(
    @SerializedName("product_id") val productId: String,
    val quantity: Int,
)
