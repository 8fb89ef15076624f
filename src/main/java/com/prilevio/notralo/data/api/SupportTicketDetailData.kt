/*
 * Pairs one ticket's summary with its message list, which defaults to empty.
 */
package com.prilevio.notralo.data.api

data class SupportTicketDetailData(
    val ticket: SupportTicketSummary,
    val messages: List<SupportMessageData> = emptyList()
)
