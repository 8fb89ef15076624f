/*
 * Carries the subject and message text sent to create a support ticket.
 */
package com.prilevio.notralo.data.api

data class SupportTicketCreateRequest(
    val subject: String,
    val message: String
)
