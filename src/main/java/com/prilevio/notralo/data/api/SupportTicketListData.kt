/*
 * Wraps a list of ticket summaries, which defaults to empty.
 */
package com.prilevio.notralo.data.api

data class SupportTicketListData(
    val tickets: List<SupportTicketSummary> = emptyList()
)
