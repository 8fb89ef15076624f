package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Mobile money sends the network and phone, a card sends its number, expiry and cvv; the rest
 * stay null.
 */
data class NativePaymentStartRequest(
    @SerializedName("native_session") val nativeSession: String,
    @SerializedName("mobile_money_network") val mobileMoneyNetwork: String? = null,
    @SerializedName("phone_number") val phoneNumber: String? = null,
    @SerializedName("card_number") val cardNumber: String? = null,
    @SerializedName("expiry_month") val expiryMonth: String? = null,
    @SerializedName("expiry_year") val expiryYear: String? = null,
    val cvv: String? = null,
)
