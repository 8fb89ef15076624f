/*
 * Request body combining contact details with a master code and device name, written by Gson under
 * snake_case keys.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class MasterRegisterRequest(
    @SerializedName("display_name") val displayName: String,
    val email: String,
    val phone: String,
    @SerializedName("master_code") val masterCode: String,
    @SerializedName("device_name") val deviceName: String,
)
