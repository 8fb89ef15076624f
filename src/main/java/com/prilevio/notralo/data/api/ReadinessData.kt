/*
 * Reports a module's readiness as decoded from JSON: a status string, counts of passed and total
 * checks, and boolean flags, each bound to its snake_case key through @SerializedName.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class ReadinessData(
    val status: String,
    val module: String,
    @SerializedName("checks_passed") val checksPassed: Int,
    @SerializedName("checks_total") val checksTotal: Int,
    @SerializedName("android_development_ready") val androidDevelopmentReady: Boolean,
    @SerializedName("secrets_exposed") val secretsExposed: Boolean,
    @SerializedName("raw_ip_stored") val rawIpStored: Boolean,
    @SerializedName("webhooks_used") val webhooksUsed: Boolean,
)
