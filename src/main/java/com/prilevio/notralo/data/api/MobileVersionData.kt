/*
 * The server's latest app version as a code and a name, whether an update is available or
 * required, and an optional store link.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class MobileVersionData(
    @SerializedName("latest_code") val latestCode: Int,
    @SerializedName("latest_name") val latestName: String,
    @SerializedName("update_available") val updateAvailable: Boolean,
    @SerializedName("update_required") val updateRequired: Boolean,
    @SerializedName("store_url") val storeUrl: String? = null,
)
