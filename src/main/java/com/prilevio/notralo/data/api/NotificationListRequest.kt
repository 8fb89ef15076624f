/*
 * Asks for limit notifications starting at offset, optionally unread only.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class NotificationListRequest(
    val limit: Int,
    val offset: Int,
    @SerializedName("unread_only") val unreadOnly: Boolean,
)
