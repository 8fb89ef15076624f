/*
 * Draws one support-ticket card per lazy-list index and, on a tap, passes that card's ticket to
 * openTicket together with the shared coroutine scope, repository and busy, detail, list and
 * notice states.
 */
package com.prilevio.notralo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.SupportTicketDetailData
import com.prilevio.notralo.data.api.SupportTicketSummary
import com.prilevio.notralo.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope

class TicketItemContent(
    private val tickets: List<SupportTicketSummary>,
    private val scope: CoroutineScope,
    private val repository: AuthRepository,
    private val busyState: MutableState<Boolean>,
    private val detailState: MutableState<SupportTicketDetailData?>,
    private val ticketsState: MutableState<List<SupportTicketSummary>>,
    private val noticeState: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Indexes the list given at construction, not ticketsState, and an index past its end
        // throws.
        val ticket = tickets[index]
        SupportTicketCard(ticket) {
            openTicket(scope, busyState, repository, detailState, ticketsState, noticeState, ticket)
        }
    }
}
