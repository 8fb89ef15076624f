/*
 * Groups a master account with an optional shop dashboard and its transaction summaries,
 * defaulting to none.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class MasterDashboardData(
    @SerializedName("master_account") val masterAccount: MasterAccountData,
    val shop: SellerDashboardData? = null,
    val transactions: List<MasterTransactionSummaryData> = emptyList(),
)
