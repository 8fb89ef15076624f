/*
 * Gson-mapped seller wallet totals: the current balance and lifetime earnings, both as Long
 * values.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class SellerWalletData(
    val balance: Long,
    @SerializedName("lifetime_earned") val lifetimeEarned: Long
)
