/*
 * A payment poll yields either verification status data or a delay in seconds with message.
 */
package com.prilevio.notralo.data.repository

import com.prilevio.notralo.data.api.PaymentVerificationData

sealed interface PaymentPollResult {
    data class Status(val data: PaymentVerificationData) : PaymentPollResult

    data class RetryLater(
        val seconds: Int,
        val message: String,
    ) : PaymentPollResult
}
