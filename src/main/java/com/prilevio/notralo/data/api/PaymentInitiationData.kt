/*
 * Describes a started payment by its reference and gateway, plus optional checkout details: an
 * authorization URL, payment method and options, a native session and the buyer's email.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Unless given, verification defaults to server polling every 5 seconds, and the native checkout
 * and manual flags default to false.
 */
data class PaymentInitiationData(
    @SerializedName("authorization_url") val authorizationUrl: String? = null,
    val reference: String,
    val gateway: String,
    @SerializedName("payment_method") val paymentMethod: String? = null,
    @SerializedName("payment_options") val paymentOptions: String? = null,
    @SerializedName("native_session") val nativeSession: String? = null,
    @SerializedName("buyer_email") val buyerEmail: String? = null,
    @SerializedName("native_checkout") val nativeCheckout: Boolean = false,
    val manual: Boolean = false,
    @SerializedName("verification_mode") val verificationMode: String = "server_polling",
    @SerializedName("verify_endpoint") val verifyEndpoint: String? = null,
    @SerializedName("recommended_poll_seconds") val recommendedPollSeconds: Int = 5,
)
