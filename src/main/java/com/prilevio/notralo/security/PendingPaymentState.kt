/*
 * Holds a pending payment: four required identity fields, plus optional gateway details that
 * default to null.
 */
package com.prilevio.notralo.security

/**
 * Unless passed in, startedAtMillis is the clock time at construction, and copy() keeps the
 * original value.
 */
data class PendingPaymentState(
    val transactionId: String,
    val idempotencyKey: String,
    val buyerEmail: String,
    val paymentMethod: String,
    val reference: String? = null,
    val gateway: String? = null,
    val authorizationUrl: String? = null,
    val nativeSession: String? = null,
    val chargeId: String? = null,
    val actionType: String? = null,
    val recommendedPollSeconds: Int = 5,
    val startedAtMillis: Long = System.currentTimeMillis(),
)
