/*
 * Request body carrying a recovery ID, verification code and new master code under snake_case JSON
 * keys.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class MasterRecoveryResetRequest(
    @SerializedName("recovery_id") val recoveryId: String,
    @SerializedName("verification_code") val verificationCode: String,
    @SerializedName("new_master_code") val newMasterCode: String,
)
