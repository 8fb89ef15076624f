/*
 * Holds one transaction lookup read from JSON with Gson: each SerializedName ties a snake_case key
 * to its property, and unannotated properties such as role, amount, milestones and workflow match
 * keys of their own name.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only the first six properties, transactionId through status, lack defaults, so code building one
 * directly must supply just those. Lists default to empty, optional details to null, fundingMode
 * to full_order and escrowFeeCharged and fundedPrincipal to zero. The referral properties read
 * keys named differently from them: submittedReferralCode comes from submitted_ref_code and
 * attributedReferralCode from referred_by_code.
 */
data class TransactionLookupData(
    @SerializedName("transaction_id")
    val transactionId: String,
    val role: String,
    val title: String,
    val amount: Long,
    val currency: String,
    val status: String,
    val description: String? = null,
    @SerializedName("escrow_fee_charged")
    val escrowFeeCharged: Long = 0,
    @SerializedName("buyer_name")
    val buyerName: String? = null,
    @SerializedName("buyer_contact")
    val buyerContact: String? = null,
    @SerializedName("seller_name")
    val sellerName: String? = null,
    @SerializedName("seller_contact")
    val sellerContact: String? = null,
    @SerializedName("delivery_deadline")
    val deliveryDeadline: String? = null,
    @SerializedName("inspection_deadline")
    val inspectionDeadline: String? = null,
    @SerializedName("server_time")
    val serverTime: String? = null,
    @SerializedName("is_milestone")
    val isMilestone: Boolean = false,
    @SerializedName("milestone_count")
    val milestoneCount: Int? = null,
    @SerializedName("available_actions")
    val availableActions: List<String> = emptyList(),
    @SerializedName("pending_extension")
    val pendingExtension: ExtensionRequestData? = null,
    val milestones: List<LifecycleMilestoneData> = emptyList(),
    val disputes: List<DisputeData> = emptyList(),
    val workflow: WorkflowData? = null,
    val events: List<TransactionEventData> = emptyList(),
    @SerializedName("created_at")
    val createdAt: String? = null,
    @SerializedName("buyer_phone")
    val buyerPhone: String? = null,
    @SerializedName("seller_phone")
    val sellerPhone: String? = null,
    @SerializedName("buyer_country_iso")
    val buyerCountryIso: String? = null,
    @SerializedName("seller_country_iso")
    val sellerCountryIso: String? = null,
    @SerializedName("submitted_ref_code")
    val submittedReferralCode: String? = null,
    @SerializedName("referred_by_code")
    val attributedReferralCode: String? = null,
    @SerializedName("delivery_days")
    val deliveryDays: Int? = null,
    @SerializedName("funding_mode")
    val fundingMode: String = "full_order",
    @SerializedName("funded_principal")
    val fundedPrincipal: Long = 0,
    @SerializedName("seller_track_withdrawal")
    val sellerTrackWithdrawal: SellerTrackWithdrawalData? = null,
)
