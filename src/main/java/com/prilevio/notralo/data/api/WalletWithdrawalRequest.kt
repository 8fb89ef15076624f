/*
 * Wallet withdrawal request body carrying the amount, the destination bank account and the
 * withdrawal PIN, with snake_case JSON keys.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class WalletWithdrawalRequest(
    val amount: Long,
    @SerializedName("bank_code") val bankCode: String,
    @SerializedName("account_number") val accountNumber: String,
    @SerializedName("account_name") val accountName: String,
    @SerializedName("withdrawal_pin") val withdrawalPin: String
)
