/*
 * Login body pairing a code with a device name under snake_case keys.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class TransactionLoginRequest(
    val code: String,
    @SerializedName("device_name") val deviceName: String,
)
