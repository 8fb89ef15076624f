/*
 * Carries the result of creating a transaction, read from JSON with snake_case keys mapped to
 * properties by @SerializedName.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Amount and fee are Long integers; when built in Kotlin, fundingMode defaults to full_order and
 * invitationDelivery to null.
 */
data class TransactionCreateData(
    @SerializedName("transaction_id") val transactionId: String,
    @SerializedName("your_role") val yourRole: String,
    @SerializedName("your_code") val yourCode: String,
    val amount: Long,
    val currency: String,
    @SerializedName("escrow_fee_charged") val escrowFeeCharged: Long,
    @SerializedName("is_milestone") val isMilestone: Boolean,
    @SerializedName("funding_mode") val fundingMode: String = "full_order",
    @SerializedName("referral_attributed") val referralAttributed: Boolean,
    val status: String,
    @SerializedName("invitation_delivery") val invitationDelivery: InvitationDeliveryData? = null,
)
