/*
 * Holds the server's reply after a ticket is created, mapping snake_case JSON keys to Kotlin
 * properties with Gson.
 */
package com.prilevio.notralo.data.api

import com.google.gson.annotations.SerializedName

data class SupportTicketCreated(
    @SerializedName("ticket_id") val ticketId: String,
    @SerializedName("ticket_number") val ticketNumber: String,
    val status: String,
    @SerializedName("email_sent") val emailSent: Boolean = false,
    val message: String? = null
)
