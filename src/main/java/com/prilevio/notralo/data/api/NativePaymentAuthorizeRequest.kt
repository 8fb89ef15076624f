package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * authorizationType names which of the optional fields carry the authorization: a pin, an otp or
 * a billing address.
 */
data class NativePaymentAuthorizeRequest(
    @SerializedName("native_session") val nativeSession: String,
    @SerializedName("charge_id") val chargeId: String,
    @SerializedName("authorization_type") val authorizationType: String,
    val pin: String? = null,
    val otp: String? = null,
    val line1: String? = null,
    val line2: String? = null,
    val city: String? = null,
    val region: String? = null,
    @SerializedName("postal_code") val postalCode: String? = null,
    val country: String? = null,
)
