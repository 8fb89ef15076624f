/*
 * Request body carrying a seller's email and phone for account recovery.
 */
package com.prilevio.notralo.data.api

data class SellerRecoveryRequest(
    val email: String,
    val phone: String
)
