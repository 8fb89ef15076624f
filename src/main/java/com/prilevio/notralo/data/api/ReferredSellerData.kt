/*
 * One referred seller as read from JSON; joinedAt is kept as an unparsed string and commission
 * defaults to zero.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class ReferredSellerData(
    val id: String,
    @SerializedName("display_name") val displayName: String,
    @SerializedName("joined_at") val joinedAt: String,
    @SerializedName("commission_earned") val commissionEarned: Long = 0L,
)
