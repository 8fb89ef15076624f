/*
 * Gson body sending IDs under notification_ids with an all flag, defaulting to empty and false.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class NotificationReadRequest(
    @SerializedName("notification_ids")
    val notificationIds: List<String> = emptyList(),
    val all: Boolean = false,
)
