/*
 * Describes one session as the server returns it, with Gson mapping the snake_case JSON keys onto
 * these Kotlin properties.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only sessionId, sessionType and role are non-null, and the timestamps stay raw strings that
 * callers must parse themselves.
 */
data class SessionData(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("session_type") val sessionType: String,
    val role: String,
    @SerializedName("transaction_id") val transactionId: String?,
    @SerializedName("seller_link_id") val sellerLinkId: String?,
    @SerializedName("master_account_id") val masterAccountId: String? = null,
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("access_expires_at") val accessExpiresAt: String? = null,
    @SerializedName("refresh_expires_at") val refreshExpiresAt: String? = null,
    @SerializedName("last_used_at") val lastUsedAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
