/*
 * Holds one privacy request that Gson binds from snake_case JSON keys.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * All timestamps stay raw strings, and requestedAt is the only one that cannot be null.
 */
data class PrivacyRequestItem(
    @SerializedName("request_id") val requestId: String,
    @SerializedName("request_type") val requestType: String,
    val status: String,
    val details: String? = null,
    @SerializedName("response_note") val responseNote: String? = null,
    @SerializedName("requested_at") val requestedAt: String,
    @SerializedName("reviewed_at") val reviewedAt: String? = null,
    @SerializedName("completed_at") val completedAt: String? = null,
)
