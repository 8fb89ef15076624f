package com.prilevio.notralo.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.SupportTicketDetailData
import com.prilevio.notralo.data.api.SupportTicketSummary
import com.prilevio.notralo.data.repository.AuthRepository

/**
 * Sends a reply and, on success, shows the returned detail and reloads the ticket list. The busy
 * flag is set before the request and cleared after both outcomes.
 */
suspend fun sendSupportReply(
    busyState: MutableState<Boolean>,
    repository: AuthRepository,
    current: SupportTicketDetailData,
    text: String,
    context: Context,
    uris: List<Uri>,
    detailState: MutableState<SupportTicketDetailData?>,
    ticketsState: MutableState<List<SupportTicketSummary>>,
    noticeState: MutableState<String?>
) {
    busyState.value = true
    val result = runCatching { repository.replySupportTicket(current.ticket.id, text, supportParts(context, uris)) }
    result.onSuccess {
        detailState.value = it
        // This reload runs after the detail is set, so if it fails, the shown reply and the old
        // list are kept and the busy flag is still cleared.
        runCatching { ticketsState.value = repository.supportTickets().tickets }
    }.onFailure {
        // An exception without a message falls back to this fixed text.
        noticeState.value = it.message ?: "Your reply was not sent."
    }
    busyState.value = false
}
