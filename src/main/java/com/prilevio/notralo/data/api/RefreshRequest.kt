/*
 * Request body that Gson serializes to a single refresh_token JSON field.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class RefreshRequest(
    @SerializedName("refresh_token") val refreshToken: String,
)
