/*
 * Holds one page of withdrawal history read by Gson: the paging counters plus that page's
 * withdrawal entries.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class WalletWithdrawalHistoryPageData(
    val total: Int,
    val limit: Int,
    val offset: Int,
    @SerializedName("has_more") val hasMore: Boolean = false,
    val withdrawals: List<WalletWithdrawalHistoryData> = emptyList()
)
