/*
 * Gson-mapped request body that pairs a transaction with the bank account details and quote
 * confirmation for its refund withdrawal.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * All five fields are non-null Strings sent under snake_case keys.
 */
data class RefundWithdrawalRequest(
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("bank_code") val bankCode: String,
    @SerializedName("account_number") val accountNumber: String,
    @SerializedName("account_name") val accountName: String,
    @SerializedName("confirmed_quote") val confirmedQuote: String,
)
