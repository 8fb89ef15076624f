/*
 * Payload for creating a privacy request, with requestType sent under the key request_type.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * details is nullable and defaults to null.
 */
data class PrivacyRequestCreate(
    @SerializedName("request_type") val requestType: String,
    val details: String? = null,
)
