/*
 * Models one message in a support thread, with its sender role, text, timestamp and attached
 * images.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class SupportMessageData(
    val id: String,
    @SerializedName("sender_role")
    val senderRole: String,
    val message: String,
    @SerializedName("created_at")
    val createdAt: String,
    val attachments: List<SupportAttachmentData> = emptyList()
)
