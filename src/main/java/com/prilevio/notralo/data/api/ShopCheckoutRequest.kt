/*
 * Gson-mapped checkout request body naming the store by slug, the buyer's name, contact, phone and
 * country, delivery days, item list, optional milestones and the legal acceptance.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Milestones default to an empty list, which Gson writes as an empty array.
 */
data class ShopCheckoutRequest(
    @SerializedName("store_slug")
    val storeSlug: String,
    @SerializedName("buyer_name")
    val buyerName: String,
    @SerializedName("buyer_contact")
    val buyerContact: String,
    @SerializedName("buyer_phone")
    val buyerPhone: String,
    @SerializedName("buyer_country")
    val buyerCountry: String,
    @SerializedName("delivery_days")
    val deliveryDays: Int,
    val items: List<ShopCheckoutItemRequest>,
    val milestones: List<ShopCheckoutMilestoneRequest> = emptyList(),
    @SerializedName("legal_acceptance")
    val legalAcceptance: LegalAcceptanceRequest,
)
