/*
 * Models one transaction event read from snake_case JSON; actorRole is nullable, so an event may
 * lack one.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class TransactionEventData(
    @SerializedName("event_type") val eventType: String,
    @SerializedName("actor_role") val actorRole: String? = null,
    @SerializedName("created_at") val createdAt: String,
)
