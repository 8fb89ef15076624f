/*
 * Gson-mapped result of a single withdrawal, reporting the requested amount, the fee charged, the
 * amount paid out and the status.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * The null and "manual" defaults apply when the object is built in Kotlin code.
 */
data class SingleWithdrawalData(
    @SerializedName("withdrawal_id")
    val withdrawalId: String,
    @SerializedName("beneficiary_role")
    val beneficiaryRole: String? = null,
    @SerializedName("requested_amount")
    val requestedAmount: Long,
    @SerializedName("fee_charged")
    val feeCharged: Long,
    @SerializedName("amount_paid_out")
    val amountPaidOut: Long,
    val status: String,
    @SerializedName("payout_mode")
    val payoutMode: String = "manual",
    val message: String? = null,
)
