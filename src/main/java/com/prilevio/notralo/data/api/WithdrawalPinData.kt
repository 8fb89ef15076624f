package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/** Withdrawal PIN status with an optional message. */
data class WithdrawalPinData(
    @SerializedName("withdrawal_pin_set") val withdrawalPinSet: Boolean,
    @SerializedName("withdrawal_pin_updated_at") val withdrawalPinUpdatedAt: String? = null,
    val message: String? = null
)
