/*
 * Gson-mapped description of how account data deletion is handled, with SerializedName binding
 * snake_case keys to each field.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every field has a Kotlin default: the three flags are true and deletionMethod is
 * "pseudonymization".
 */
data class PrivacyProtectionData(
    @SerializedName("financial_records_preserved") val financialRecordsPreserved: Boolean = true,
    @SerializedName("deletion_method") val deletionMethod: String = "pseudonymization",
    @SerializedName("active_transaction_protection") val activeTransactionProtection: Boolean = true,
    @SerializedName("wallet_balance_protection") val walletBalanceProtection: Boolean = true,
)
