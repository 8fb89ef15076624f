/*
 * Gson model of the server's API version check, with snake_case keys mapped by SerializedName.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class ApiCompatibilityData(
    @SerializedName("requested_version")
    val requestedVersion: String,
    @SerializedName("supported_version")
    val supportedVersion: String,
    val compatible: Boolean,
)
