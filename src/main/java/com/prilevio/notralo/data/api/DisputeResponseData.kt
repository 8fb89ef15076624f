/*
 * Gson model of one reply in a dispute, mapping the snake_case JSON keys actor_role and created_at
 * onto properties.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class DisputeResponseData(
    val id: String,
    @SerializedName("actor_role") val actorRole: String,
    val response: String,
    @SerializedName("created_at") val createdAt: String
)
