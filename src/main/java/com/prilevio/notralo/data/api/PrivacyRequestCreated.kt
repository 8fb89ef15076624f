/*
 * Gson-mapped data for a created privacy request, with its id, type and status.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * All three fields are non-null Kotlin strings.
 */
data class PrivacyRequestCreated(
    @SerializedName("request_id") val requestId: String,
    @SerializedName("request_type") val requestType: String,
    val status: String,
)
