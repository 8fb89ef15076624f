/*
 * Gson model for one dispute offer, splitting amounts between buyer and seller as whole Long
 * values.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class WorkflowOffer(
    val id: String,
    @SerializedName("buyer_amount") val buyerAmount: Long,
    @SerializedName("seller_amount") val sellerAmount: Long,
    val status: String,
    @SerializedName("created_at") val createdAt: String?
)
