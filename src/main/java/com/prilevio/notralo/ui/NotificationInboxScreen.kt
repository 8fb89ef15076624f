package com.prilevio.notralo.ui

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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilevio.notralo.data.api.NotificationItemData
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.NotificationRules
import com.prilevio.notralo.ui.theme.NotraloBackground
import com.prilevio.notralo.ui.theme.NotraloNavy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The one-line state accessors the inbox fragments call.
internal fun MutableState<Boolean>.isActionBusy(): Boolean = value
internal fun MutableState<Boolean>.setActionBusy(busy: Boolean) { value = busy }
internal fun MutableState<String?>.setError(message: String?) { value = message }
internal fun MutableState<List<NotificationItemData>>.getNotifications(): List<NotificationItemData> = value
internal fun MutableState<List<NotificationItemData>>.setNotifications(items: List<NotificationItemData>) { value = items }
internal fun MutableIntState.setUnreadCount(count: Int) { intValue = count }
internal fun MutableState<NotificationItemData?>.setSelectedNotification(item: NotificationItemData?) { value = item }

/**
 * Shows the failure's message (or the fallback), and reports an ended session once the stored
 * session is gone, which happens when the token refresh is refused.
 */
internal fun AuthRepository.handleFailure(
    onSessionExpired: () -> Unit,
    error: MutableState<String?>,
    exception: Exception,
    fallback: String,
) {
    error.setError(exception.message ?: fallback)
    if (!hasSession()) onSessionExpired()
}

/** The click action for one inbox row: opening it marks it read and shows it. */
internal fun NotificationRowAction(
    scope: CoroutineScope,
    item: NotificationItemData,
    repository: AuthRepository,
    onUnreadChanged: (Int) -> Unit,
    actionBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    notifications: MutableState<List<NotificationItemData>>,
    unreadCount: MutableIntState,
    selectedNotification: MutableState<NotificationItemData?>,
    onSessionExpired: () -> Unit,
): () -> Unit = OpenNotificationLauncher(
    scope, item, repository, onUnreadChanged, actionBusy, error, notifications, unreadCount, selectedNotification, onSessionExpired,
)

@Composable
fun NotificationInboxRow(item: NotificationItemData, onClick: () -> Unit) {
    val unread = item.readAt == null
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = if (unread) Color(0xFFFFF4D6) else Color.White),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(item.title ?: "Notification", fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal, color = NotraloNavy)
            item.message?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 2) }
        }
    }
}

@Composable
fun NotificationInboxScreen(
    repository: AuthRepository,
    modifier: Modifier = Modifier,
    onUnreadChanged: (Int) -> Unit = {},
    onSessionExpired: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val actionBusy = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notifications = remember { mutableStateOf<List<NotificationItemData>>(emptyList()) }
    val nextOffset = remember { mutableStateOf<Int?>(null) }
    val unreadCount = remember { mutableIntStateOf(0) }
    val selectedNotification = remember { mutableStateOf<NotificationItemData?>(null) }

    // Appends a page, or replaces the list with a fresh first page; either way a row seen twice
    // (offsets shift as new events arrive) is kept once.
    val merge: (List<NotificationItemData>, Boolean) -> Unit = { rows, replace ->
        notifications.setNotifications(NotificationRules.deduplicate(if (replace) rows else notifications.getNotifications() + rows))
    }
    val handleFailure: (Exception, String) -> Unit = { exception, fallback ->
        repository.handleFailure(onSessionExpired, error, exception, fallback)
    }

    // Polls while the inbox shows: the status gives the interval, and the first page is reloaded
    // as far as the list already reaches. A failure doubles the wait up to the cap.
    LaunchedEffect(repository) {
        var waitSeconds = NotificationRules.BASELINE_POLL_SECONDS
        while (true) {
            try {
                val status = repository.notificationStatus()
                val page = repository.notifications(notifications.getNotifications().size.coerceAtLeast(30), 0)
                merge(page.notifications, true)
                nextOffset.value = page.nextOffset
                unreadCount.setUnreadCount(page.unreadCount)
                onUnreadChanged(page.unreadCount)
                waitSeconds = NotificationRules.acceptedPollSeconds(status.recommendedPollSeconds)
            } catch (exception: Exception) {
                handleFailure(exception, "Notifications could not be loaded.")
                waitSeconds = NotificationRules.nextFailureDelay(waitSeconds)
            }
            delay(waitSeconds * 1000)
        }
    }

    val items = notifications.getNotifications()
    val content = NotificationItemContent(
        items, scope, repository, onUnreadChanged, onSessionExpired,
        actionBusy, error, notifications, unreadCount, selectedNotification,
    )

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text("Notifications", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = NotraloNavy)
                    Text("Unread: ${unreadCount.intValue}", style = MaterialTheme.typography.bodySmall)
                }
                TextButton(
                    onClick = {
                        scope.launch {
                            markAllNotificationsReadAction(
                                repository, onUnreadChanged, actionBusy, error, notifications, unreadCount, onSessionExpired,
                            )
                        }
                    },
                    enabled = !actionBusy.isActionBusy() && unreadCount.intValue > 0,
                ) { Text("Mark all read") }
            }
        }
        error.value?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error) }
        }
        selectedNotification.value?.let { selected ->
            item {
                Card(colors = CardDefaults.cardColors(containerColor = NotraloBackground)) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(selected.title ?: "Notification", fontWeight = FontWeight.Bold, color = NotraloNavy)
                        selected.message?.let { Text(it) }
                        OutlinedButton(onClick = { selectedNotification.setSelectedNotification(null) }) { Text("Close") }
                    }
                }
            }
        }
        if (items.isEmpty()) {
            item { Text("No notifications yet.", style = MaterialTheme.typography.bodyMedium) }
        }
        items(
            count = items.size,
            key = ItemsKeyMapper({ (it as NotificationItemData).id }, items),
            contentType = ItemsContentTypeMapper(NoContentType, items),
        ) { index -> content(this, index) }
        nextOffset.value?.let { offset ->
            item {
                Button(
                    onClick = {
                        scope.launch {
                            loadMoreNotifications(
                                repository, offset, onUnreadChanged, loadingMore, error, nextOffset, unreadCount, merge, handleFailure,
                            )
                        }
                    },
                    enabled = !loadingMore.value,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = NotraloNavy),
                ) { Text(if (loadingMore.value) "Loading…" else "Load more") }
            }
        }
    }
}
