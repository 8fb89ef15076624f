/*
 * Request body for creating a seller, serialized with Gson; @SerializedName maps properties to
 * snake_case JSON keys, and unannotated ones such as email and phone keep their Kotlin names.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only referralCode is optional, defaulting to null; the identity and PIN values are sent as
 * given, and nothing here checks them.
 */
data class SellerCreateRequest(
    @SerializedName("display_name") val displayName: String,
    @SerializedName("seller_name") val sellerName: String,
    val email: String,
    val phone: String,
    @SerializedName("phone_country") val phoneCountry: String,
    @SerializedName("identity_type") val identityType: String,
    @SerializedName("identity_number") val identityNumber: String,
    @SerializedName("ref_code") val referralCode: String? = null,
    @SerializedName("withdrawal_pin") val withdrawalPin: String,
    @SerializedName("withdrawal_pin_confirm") val withdrawalPinConfirm: String,
    @SerializedName("legal_acceptance") val legalAcceptance: LegalAcceptanceRequest
)
