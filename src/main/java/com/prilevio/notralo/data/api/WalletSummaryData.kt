/*
 * Wallet summary as Gson parses it, with amounts held as Long and one optional nested pending
 * withdrawal.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * pendingWithdrawal is null when the JSON omits the key or sends null.
 */
data class WalletSummaryData(
    @SerializedName("seller_link_id") val sellerLinkId: String,
    @SerializedName("display_name") val displayName: String,
    val balance: Long,
    @SerializedName("lifetime_earned") val lifetimeEarned: Long,
    @SerializedName("available_to_withdraw") val availableToWithdraw: Long,
    @SerializedName("pending_withdrawal") val pendingWithdrawal: WalletPendingWithdrawalData? = null,
)
