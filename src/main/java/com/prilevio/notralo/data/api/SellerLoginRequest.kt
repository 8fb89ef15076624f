/*
 * Gson serializes these two strings under the keys master_code and device_name.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class SellerLoginRequest(
    @SerializedName("master_code") val masterCode: String,
    @SerializedName("device_name") val deviceName: String,
)
