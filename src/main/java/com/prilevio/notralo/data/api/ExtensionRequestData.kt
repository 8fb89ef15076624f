/*
 * Gson model of a request for more days, where requestedAt is null when the JSON omits it.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class ExtensionRequestData(
    val id: String,
    @SerializedName("requested_days") val requestedDays: Int,
    val status: String,
    @SerializedName("requested_at") val requestedAt: String? = null
)
