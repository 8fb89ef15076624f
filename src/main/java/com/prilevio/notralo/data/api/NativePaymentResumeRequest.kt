/*
 * Names one charge within one native session, under snake_case JSON keys.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class NativePaymentResumeRequest(
    @SerializedName("native_session") val nativeSession: String,
    @SerializedName("charge_id") val chargeId: String,
)
