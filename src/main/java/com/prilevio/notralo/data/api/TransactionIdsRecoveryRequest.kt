/*
 * Sends only an email address, under the JSON key email.
 */
package com.prilevio.notralo.data.api

data class TransactionIdsRecoveryRequest(
    val email: String,
)
