/*
 * Gson model of one page of notifications, mapping snake_case JSON keys such as unread_count and
 * next_offset onto properties.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default: nextOffset is null, limit and recommendedPollSeconds are 30, and
 * the counts are 0.
 */
data class NotificationPageData(
    val notifications: List<NotificationItemData> = emptyList(),
    val total: Int = 0,
    @SerializedName("unread_count")
    val unreadCount: Int = 0,
    val limit: Int = 30,
    val offset: Int = 0,
    @SerializedName("next_offset")
    val nextOffset: Int? = null,
    @SerializedName("recommended_poll_seconds")
    val recommendedPollSeconds: Int = 30,
)
