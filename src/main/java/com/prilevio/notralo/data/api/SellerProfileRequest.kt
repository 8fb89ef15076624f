/*
 * Seller profile request body; its optional fields default to null, which Gson leaves out when
 * serializing by default.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class SellerProfileRequest(
    val action: String,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("seller_name") val sellerName: String? = null,
    val phone: String? = null,
    val code: String? = null
)
