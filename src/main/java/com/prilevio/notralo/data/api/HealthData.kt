/*
 * Gson model of a service status report, with server_time mapped onto serverTime.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class HealthData(
    val service: String,
    val version: String,
    val status: String,
    val database: String,
    @SerializedName("server_time") val serverTime: String
)
