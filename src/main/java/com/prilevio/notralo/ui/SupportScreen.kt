/*
 * Runs the in-app support flow: a form that opens a ticket with screenshots, a diagnostics card
 * whose request id can be copied, and the user's list of tickets, or, once a ticket is open, its
 * messages with a reply form. SupportScreen keeps all screen state in remembered MutableStates and
 * passes them to helpers that launch on its coroutine scope, toggle the shared busy flag and write
 * back either the loaded data or a notice. Whether detailState holds a ticket decides which view
 * is drawn and which list a picked image joins. supportParts turns picked image URIs into
 * multipart parts for upload.
 */
package com.prilevio.notralo.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilevio.notralo.R
import com.prilevio.notralo.data.api.SupportDiagnosticsData
import com.prilevio.notralo.data.api.SupportMessageData
import com.prilevio.notralo.data.api.SupportTicketDetailData
import com.prilevio.notralo.data.api.SupportTicketSummary
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.ui.theme.NotraloBackground
import com.prilevio.notralo.ui.theme.NotraloNavy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reads each picked image into a "screenshots[]" part; an image that cannot be read fails the
 * whole send, so nothing is sent without it.
 */
internal fun supportParts(context: Context, uris: List<Uri>): List<MultipartBody.Part> = uris.mapIndexed { index, uri ->
    val type = context.contentResolver.getType(uri) ?: "image/jpeg"
    // The whole image is read into memory. A null stream from the resolver is treated like a read
    // error and throws IllegalStateException to the caller.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IllegalStateException("A screenshot could not be read.")
    // All parts share the field name "screenshots[]" and are named by 1-based position plus the
    // MIME subtype, so a second picked "image/png" becomes "screenshot-2.png". A type without '/'
    // is used whole as the extension, because substringAfter returns the full string when the
    // delimiter is missing.
    MultipartBody.Part.createFormData("screenshots[]", "screenshot-${index + 1}.${type.substringAfter('/')}", bytes.toRequestBody(type.toMediaType()))
}

/** Loads one ticket with its messages into the detail view; a failure leaves the list showing. */
internal fun openTicket(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    repository: AuthRepository,
    detailState: MutableState<SupportTicketDetailData?>,
    ticketsState: MutableState<List<SupportTicketSummary>>,
    noticeState: MutableState<String?>,
    ticket: SupportTicketSummary,
) {
    // Runs on the caller's scope, so the load is cancelled along with that scope. The busy flag is
    // set first so buttons that read it are disabled during the load.
    scope.launch {
        busyState.value = true
        // An old notice is cleared so that any failure message shown afterwards belongs to this
        // open.
        noticeState.value = null
        // A loaded detail replaces detailState, which switches SupportScreen to the detail view
        // and, because the reply form is remembered per detail, starts that form empty. On failure
        // detailState keeps its old value.
        runCatching { repository.supportTicket(ticket.id) }
            .onSuccess { detailState.value = it }
            .onFailure { noticeState.value = it.message ?: "This ticket could not be opened." }
        // Reached on both outcomes, because onFailure handles the error without rethrowing it, so
        // busy is cleared either way.
        busyState.value = false
    }
}

/**
 * Draws one ticket summary as a clickable card. A ticket with a new admin reply gets a different
 * container colour and an extra line, so it stands out in the list.
 */
@Composable
fun SupportTicketCard(ticket: SupportTicketSummary, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = if (ticket.hasNewAdminReply) Color(0xFFFFF4D6) else Color.White),
    ) {
        Column(Modifier.padding(14.dp)) {
            // Each underscore in the status is replaced by a space for display only; the summary's
            // status value itself is not changed.
            Text("${ticket.ticketNumber} · ${ticket.status.replace('_', ' ')}", style = MaterialTheme.typography.bodySmall)
            Text(ticket.subject, fontWeight = FontWeight.Bold, color = NotraloNavy)
            if (ticket.hasNewAdminReply) Text("New reply from support", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * State is held with remember, so it lasts across recompositions but not across recreation of the
 * activity. Whether a detail is present chooses between the ticket view and the start view inside
 * a single LazyColumn.
 */
@Composable
fun SupportScreen(repository: AuthRepository, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Shared busy flag, passed to the helpers that take it and read to disable the send buttons.
    val busyState = remember { mutableStateOf(false) }
    val ticketsState = remember { mutableStateOf<List<SupportTicketSummary>>(emptyList()) }
    val detailState = remember { mutableStateOf<SupportTicketDetailData?>(null) }
    val noticeState = remember { mutableStateOf<String?>(null) }
    val subjectState = remember { mutableStateOf("") }
    val messageState = remember { mutableStateOf("") }
    // Screenshots for a new ticket; the reply form keeps its own list, keyed on the open detail.
    val images = remember { mutableStateListOf<Uri>() }
    // Null until the diagnostics button loads it. Once set, the card replaces the button for as
    // long as this screen stays composed.
    val diagnostics = remember { mutableStateOf<SupportDiagnosticsData?>(null) }
    val detail = detailState.value
    // The reply form belongs to the ticket shown: a new detail (after a sent reply or another
    // ticket) starts it empty, while a failed send keeps what was typed and picked.
    val replyState = remember(detail) { mutableStateOf("") }
    val replyImages = remember(detail) { mutableStateListOf<Uri>() }
    // GetContent returns one URI, or null when the picker is dismissed. The target list is chosen
    // from detailState at the moment the result arrives, not at the moment the picker was
    // launched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) (if (detailState.value != null) replyImages else images).add(uri)
    }

    // Replaces the list only on success. A failure sets a notice and leaves the previous tickets
    // in place, and a success does not clear an earlier notice.
    suspend fun reloadTickets() {
        runCatching { repository.supportTickets().tickets }
            .onSuccess { ticketsState.value = it }
            .onFailure { noticeState.value = it.message ?: "Your tickets could not be loaded." }
    }
    // Loads tickets when the screen first enters composition, and again only if a different
    // repository instance is passed.
    LaunchedEffect(repository) { reloadTickets() }

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text(
                stringResource(R.string.safety_support),
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = NotraloNavy,
            )
        }
        // The notice sits above both views, so it stays visible when switching between the ticket
        // list and a ticket's detail.
        noticeState.value?.let { notice -> item { Text(notice, color = NotraloNavy) } }

        if (detail != null) {
            // One ticket with its messages and the reply form.
            item {
                // Clearing detailState returns to the start view. The remembered reply text and
                // images are dropped because they are keyed on detail.
                TextButton(onClick = { detailState.value = null }) { Text(stringResource(R.string.back)) }
                Text("${detail.ticket.ticketNumber} · ${detail.ticket.status.replace('_', ' ')}", style = MaterialTheme.typography.bodySmall)
                Text(detail.ticket.subject, fontWeight = FontWeight.Bold, color = NotraloNavy)
            }
            // Each message's key is derived from its id, and Compose lazy lists require those keys
            // to be unique within the list.
            items(count = detail.messages.size, key = ItemKey({ (this as SupportMessageData).id }, detail.messages)) { index ->
                val message = detail.messages[index]
                // Any senderRole other than "user" is labelled Support and drawn on the background
                // colour.
                Card(colors = CardDefaults.cardColors(containerColor = if (message.senderRole == "user") Color.White else NotraloBackground)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(if (message.senderRole == "user") "You" else "Support", fontWeight = FontWeight.Bold)
                        Text(message.message)
                        if (message.attachments.isNotEmpty()) {
                            // Only the attachment count is shown; the attached images themselves
                            // are not loaded here.
                            Text("${message.attachments.size} image(s) attached", style = MaterialTheme.typography.bodySmall)
                        }
                        Text(message.createdAt, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = replyState.value,
                        onValueChange = { replyState.value = it },
                        label = { Text("Reply") },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 3,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(onClick = { picker.launch("image/*") }) { Text("Add image") }
                        Text("${replyImages.size} image(s) picked", style = MaterialTheme.typography.bodySmall)
                    }
                    // Enabled only when nothing is busy and the reply has non-blank text, so
                    // images alone cannot be sent.
                    Button(
                        onClick = {
                            scope.launch {
                                // The reply text and a copy of the picked images are passed, so
                                // images picked while the send is running are not part of it.
                                // detail is the ticket captured at this composition.
                                sendSupportReply(
                                    busyState, repository, detail, replyState.value, context, replyImages.toList(),
                                    detailState, ticketsState, noticeState,
                                )
                            }
                        },
                        enabled = !busyState.value && replyState.value.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = NotraloNavy),
                    ) { Text("Send reply") }
                }
            }
            // Ends the list here, so the new-ticket form, diagnostics and ticket list are not
            // built while a ticket is open.
            return@LazyColumn
        }

        // A new ticket.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.support_guidance), style = MaterialTheme.typography.bodyMedium)
                OutlinedTextField(
                    value = subjectState.value,
                    onValueChange = { subjectState.value = it },
                    label = { Text("Subject") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = messageState.value,
                    onValueChange = { messageState.value = it },
                    label = { Text("Message") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = { picker.launch("image/*") }) { Text("Add screenshot") }
                    Text("${images.size} screenshot(s) picked", style = MaterialTheme.typography.bodySmall)
                }
                // Sending requires a non-blank subject, a non-blank message and no operation in
                // progress.
                Button(
                    onClick = {
                        scope.launch {
                            // The live image list and the subject and message states are passed
                            // themselves, not copies, so sendNewTicket works on the screen's own
                            // state.
                            sendNewTicket(busyState, repository, context, images, subjectState, messageState, noticeState, ticketsState)
                        }
                    },
                    enabled = !busyState.value && subjectState.value.isNotBlank() && messageState.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = NotraloNavy),
                ) { Text("Send ticket") }
            }
        }

        // Diagnostics: what support sees about this session, with the request id to quote.
        item {
            val current = diagnostics.value
            if (current == null) {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // This load does not touch the busy flag, so the button stays enabled
                            // while it runs. On failure the button stays in place and the notice
                            // gives the reason.
                            runCatching { repository.supportDiagnostics() }
                                .onSuccess { diagnostics.value = it }
                                .onFailure { noticeState.value = it.message ?: "Diagnostics could not be loaded." }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Support diagnostics") }
            } else {
                Card(colors = CardDefaults.cardColors(containerColor = NotraloBackground)) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Request ID: ${current.requestId}", fontWeight = FontWeight.Bold)
                        Text("${current.service} · API ${current.apiVersion} · ${current.sessionType} session (${current.role})")
                        Text("Generated ${current.generatedAt}", style = MaterialTheme.typography.bodySmall)
                        Text("Tokens, access codes, evidence and personal data are left out.", style = MaterialTheme.typography.bodySmall)
                        // Puts only the request id on the clipboard and confirms through the
                        // shared notice line at the top.
                        TextButton(onClick = {
                            clipboard.setText(AnnotatedString(current.requestId))
                            noticeState.value = "Request ID copied."
                        }) { Text(stringResource(R.string.copy_request_id)) }
                    }
                }
            }
        }

        // Your tickets.
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Your tickets", fontWeight = FontWeight.Bold, color = NotraloNavy)
                // Refresh reuses reloadTickets, so a failed refresh keeps the tickets already
                // shown.
                TextButton(onClick = { scope.launch { reloadTickets() } }) { Text(stringResource(R.string.refresh)) }
            }
        }
        val tickets = ticketsState.value
        // The empty text also appears before the first load finishes and after a failed load,
        // since both leave the list empty.
        if (tickets.isEmpty()) item { Text("No tickets yet.", style = MaterialTheme.typography.bodyMedium) }
        // TicketItemContent receives the same states that openTicket takes. Each row is drawn by
        // invoking it with the lazy item scope and the row's index.
        val content = TicketItemContent(tickets, scope, repository, busyState, detailState, ticketsState, noticeState)
        // Rows are keyed by ticket id, which keeps each row's state with its ticket when a reload
        // reorders the list.
        items(
            count = tickets.size,
            key = ItemKey({ (this as SupportTicketSummary).id }, tickets),
            contentType = ItemContentType(NoContentType, tickets),
        ) { index -> content(this, index) }
    }
}
