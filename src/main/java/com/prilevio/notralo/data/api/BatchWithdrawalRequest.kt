/*
 * Gson request body for a batch withdrawal to a bank account.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * All five fields are non-null Strings with no defaults, so callers must supply each, including
 * withdrawalPin.
 */
data class BatchWithdrawalRequest(
    @SerializedName("bank_code")      val bankCode: String,
    @SerializedName("account_number") val accountNumber: String,
    @SerializedName("account_name")   val accountName: String,
    @SerializedName("confirmed_quote") val confirmedQuote: String,
    @SerializedName("withdrawal_pin") val withdrawalPin: String,
)
