/*
 * Gson model of the app status payload, nesting maintenance, version and API compatibility
 * objects, with poll intervals as Int seconds and a webhooksUsed flag.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class AppStatusData(
    val status: String,
    val module: String,
    @SerializedName("service_available")
    val serviceAvailable: Boolean,
    val maintenance: MaintenanceData,
    val version: MobileVersionData,
    val api: ApiCompatibilityData,
    @SerializedName("payment_poll_seconds")
    val paymentPollSeconds: Int,
    @SerializedName("notification_poll_seconds")
    val notificationPollSeconds: Int,
    @SerializedName("webhooks_used")
    val webhooksUsed: Boolean,
)
