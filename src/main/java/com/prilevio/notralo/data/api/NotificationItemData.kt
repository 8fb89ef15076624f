package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * A null readAt marks the notification unread.
 */
data class NotificationItemData(
    val id: String,
    @SerializedName("event_id") val eventId: String? = null,
    @SerializedName("read_at") val readAt: String? = null,
    val title: String? = null,
    val message: String? = null,
)
