/*
 * Holds session tokens and account details read from JSON, with @SerializedName mapping each
 * snake_case key to a camelCase property.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * The six fields without defaults must be passed when built in Kotlin; the role, id and account
 * fields default to null, and both expiry times stay unparsed strings.
 */
data class TokenData(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("access_expires_at") val accessExpiresAt: String,
    @SerializedName("refresh_expires_at") val refreshExpiresAt: String,
    @SerializedName("expires_in") val expiresIn: Int,
    val role: String? = null,
    @SerializedName("transaction_id") val transactionId: String? = null,
    @SerializedName("seller_link_id") val sellerLinkId: String? = null,
    @SerializedName("master_account_id") val masterAccountId: String? = null,
    @SerializedName("session_type") val sessionType: String? = null,
    @SerializedName("master_account") val masterAccount: MasterAccountData? = null,
    @SerializedName("display_name") val displayName: String? = null,
)
