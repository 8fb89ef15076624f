/*
 * Describes one support ticket, mapping snake_case JSON keys to Kotlin properties with Gson.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class SupportTicketSummary(
    val id: String,
    @SerializedName("ticket_number") val ticketNumber: String,
    val subject: String,
    val status: String,
    @SerializedName("last_sender_role") val lastSenderRole: String = "user",
    @SerializedName("user_unread_count") val userUnreadCount: Int = 0,
    @SerializedName("has_new_admin_reply") val hasNewAdminReply: Boolean = false,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String
)
