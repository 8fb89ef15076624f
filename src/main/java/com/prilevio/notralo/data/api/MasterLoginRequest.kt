/*
 * Request body pairing a master code with a device name, serialized by Gson.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class MasterLoginRequest(
    @SerializedName("master_code") val masterCode: String,
    @SerializedName("device_name") val deviceName: String,
)
