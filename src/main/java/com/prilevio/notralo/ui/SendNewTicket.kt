package com.prilevio.notralo.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.prilevio.notralo.data.api.SupportTicketSummary
import com.prilevio.notralo.data.repository.AuthRepository

/**
 * Creates a ticket from the current form fields and attached images, and clears the form only
 * after the request succeeds.
 */
suspend fun sendNewTicket(
    busyState: MutableState<Boolean>,
    repository: AuthRepository,
    context: Context,
    images: SnapshotStateList<Uri>,
    subjectState: MutableState<String>,
    messageState: MutableState<String>,
    noticeState: MutableState<String?>,
    ticketsState: MutableState<List<SupportTicketSummary>>
) {
    // Set before reading the form, so the form's own busy check can block a second submit while
    // this one runs.
    busyState.value = true
    val result = runCatching {
        repository.createSupportTicket(
            subjectState.value,
            messageState.value,
            supportParts(context, images)
        )
    }
    result.onSuccess { created ->
        subjectState.value = ""
        messageState.value = ""
        // The images are cleared only on success, so a failed send keeps the attachments for a
        // retry.
        images.clear()
        noticeState.value = "Ticket ${created.ticketNumber} was sent."
        // The list is reloaded after the notice is set, so a failed reload still leaves the ticket
        // number shown, keeps the old list and clears the busy flag.
        runCatching { ticketsState.value = repository.supportTickets().tickets }
    }.onFailure {
        noticeState.value = it.message ?: "Your ticket was not sent."
    }
    busyState.value = false
}
