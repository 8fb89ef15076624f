/*
 * Response data with a recovery ID and message; both flags default to true when constructed
 * without them.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class MasterRecoveryStartData(
    val accepted: Boolean = true,
    @SerializedName("verification_required") val verificationRequired: Boolean = true,
    @SerializedName("recovery_id") val recoveryId: String,
    val message: String,
)
