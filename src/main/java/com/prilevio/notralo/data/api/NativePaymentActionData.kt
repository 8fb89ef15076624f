package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * The charge and the next action the client must take; either may be absent.
 */
data class NativePaymentActionData(
    @SerializedName("charge_id") val chargeId: String? = null,
    @SerializedName("action_type") val actionType: String? = null,
)
