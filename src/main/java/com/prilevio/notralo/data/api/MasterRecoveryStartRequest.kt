/*
 * Email and phone request body; JSON keys equal the property names.
 */
package com.prilevio.notralo.data.api

data class MasterRecoveryStartRequest(
    val email: String,
    val phone: String,
)
