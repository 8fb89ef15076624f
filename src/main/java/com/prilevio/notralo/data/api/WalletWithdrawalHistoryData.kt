/*
 * Full withdrawal record parsed by Gson from snake_case keys, with bank details in which the
 * account number arrives already masked.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * adminNote and reversedAt are nullable and stay null when the JSON leaves them out.
 */
data class WalletWithdrawalHistoryData(
    val id: String,
    @SerializedName("requested_amount") val requestedAmount: Long,
    @SerializedName("fee_charged") val feeCharged: Long,
    @SerializedName("amount_paid_out") val amountPaidOut: Long,
    @SerializedName("bank_code") val bankCode: String,
    @SerializedName("account_number_masked") val accountNumberMasked: String,
    @SerializedName("account_name") val accountName: String,
    val status: String,
    @SerializedName("admin_note") val adminNote: String? = null,
    @SerializedName("reversed_at") val reversedAt: String? = null,
    @SerializedName("requested_at") val requestedAt: String,
    @SerializedName("updated_at") val updatedAt: String,
)
