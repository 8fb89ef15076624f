/*
 * Snapshot of refund balances read from JSON, with an optional current RefundQuote and a list of
 * RefundWithdrawal records defaulting to empty.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class RefundWallet(
    val credited: Long,
    @SerializedName("reserved_or_paid") val reservedOrPaid: Long,
    val available: Long,
    @SerializedName("legacy_review_required") val legacyReviewRequired: Boolean,
    val quote: RefundQuote?,
    val withdrawals: List<RefundWithdrawal> = emptyList(),
)
