/*
 * Gson model for a read result: an updated count, an all flag and unread_count.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class NotificationReadData(
    val updated: Int = 0,
    val all: Boolean = false,
    @SerializedName("unread_count")
    val unreadCount: Int = 0,
)
