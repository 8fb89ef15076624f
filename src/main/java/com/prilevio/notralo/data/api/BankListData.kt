/*
 * Gson model pairing a gateway name with its list of banks.
 */
package com.prilevio.notralo.data.api

data class BankListData(
    val gateway: String,
    val banks: List<BankData> = emptyList(),
)
