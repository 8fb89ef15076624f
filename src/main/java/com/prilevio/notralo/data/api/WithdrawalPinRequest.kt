package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/** Withdrawal PIN request; [action] selects the operation. */
data class WithdrawalPinRequest(
    val action: String,
    @SerializedName("current_pin") val currentPin: String? = null,
    @SerializedName("new_pin") val newPin: String? = null,
    @SerializedName("confirm_pin") val confirmPin: String? = null
)
