/*
 * Builds the JSON body for creating a transaction, with Gson mapping each annotated camelCase
 * property to its snake_case key and leaving unannotated ones (title, description, amount,
 * milestones) under their own names.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Trailing fields have defaults so callers may omit them: referral code and both countries are
 * null, milestone mode is off with an empty list, and funding mode is "full_order".
 */
data class TransactionCreateRequest(
    val title: String,
    val description: String,
    val amount: Long,
    @SerializedName("buyer_name") val buyerName: String,
    @SerializedName("seller_name") val sellerName: String,
    @SerializedName("creator_role") val creatorRole: String,
    @SerializedName("creator_contact") val creatorContact: String,
    @SerializedName("creator_phone") val creatorPhone: String,
    @SerializedName("counterparty_contact") val counterpartyContact: String,
    @SerializedName("counterparty_phone") val counterpartyPhone: String,
    @SerializedName("delivery_days") val deliveryDays: Int,
    @SerializedName("ref_code") val referralCode: String? = null,
    @SerializedName("is_milestone") val isMilestone: Boolean = false,
    val milestones: List<MilestoneCreateData> = emptyList(),
    @SerializedName("funding_mode") val fundingMode: String = "full_order",
    @SerializedName("creator_country") val creatorCountry: String? = null,
    @SerializedName("counterparty_country") val counterpartyCountry: String? = null,
)
