/*
 * Request body that adds a message to an existing ticket, sending the ticket id as ticket_id.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class SupportTicketMessageRequest(
    @SerializedName("ticket_id") val ticketId: String,
    val message: String
)
