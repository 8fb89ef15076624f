/*
 * Describes one page of wallet ledger entries, located by total, limit and offset.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Constructor calls may omit hasMore and entries.
 */
data class WalletLedgerPageData(
    val total: Int,
    val limit: Int,
    val offset: Int,
    @SerializedName("has_more") val hasMore: Boolean = false,
    val entries: List<WalletLedgerEntryData> = emptyList(),
)
