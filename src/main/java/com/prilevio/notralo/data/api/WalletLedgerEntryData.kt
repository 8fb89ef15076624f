/*
 * Describes one wallet ledger entry, with snake_case JSON keys mapped to these properties.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * A constructor call may omit sourceTransactionId and note, which are then null.
 */
data class WalletLedgerEntryData(
    val id: String,
    @SerializedName("entry_type") val entryType: String,
    val amount: Long,
    @SerializedName("balance_after") val balanceAfter: Long,
    @SerializedName("source_transaction_id") val sourceTransactionId: String? = null,
    val note: String? = null,
    @SerializedName("created_at") val createdAt: String,
)
