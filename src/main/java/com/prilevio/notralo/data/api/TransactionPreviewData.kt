/*
 * Holds a transaction preview that Gson reads from JSON, with SerializedName mapping each
 * snake_case key to its camelCase property.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Amount, escrow fee and buyer total are whole Long values, and no field here holds a fraction.
 * The fundingMode value falls back to full_order when a constructor call leaves it out.
 */
data class TransactionPreviewData(
    val title: String,
    val description: String,
    val amount: Long,
    val currency: String,
    @SerializedName("buyer_name") val buyerName: String,
    @SerializedName("seller_name") val sellerName: String,
    @SerializedName("escrow_fee_charged") val escrowFeeCharged: Long,
    @SerializedName("buyer_total") val buyerTotal: Long,
    @SerializedName("creator_role") val creatorRole: String,
    @SerializedName("creator_contact") val creatorContact: String,
    @SerializedName("creator_phone") val creatorPhone: String,
    @SerializedName("counterparty_contact") val counterpartyContact: String,
    @SerializedName("counterparty_phone") val counterpartyPhone: String,
    @SerializedName("delivery_days") val deliveryDays: Int,
    @SerializedName("is_milestone") val isMilestone: Boolean,
    @SerializedName("milestone_count") val milestoneCount: Int,
    @SerializedName("funding_mode") val fundingMode: String = "full_order",
)
