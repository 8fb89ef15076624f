package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.NotificationItemData
import com.prilevio.notralo.data.repository.AuthRepository

/**
 * Marks every notification read on the server, then mirrors that locally. On failure the list and
 * count stay unchanged and the error text is set.
 */
internal suspend fun markAllNotificationsReadAction(
    repository: AuthRepository,
    onUnreadChanged: (Int) -> Unit,
    actionBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    notifications: MutableState<List<NotificationItemData>>,
    unreadCount: MutableIntState,
    onSessionExpired: () -> Unit
) {
    actionBusy.setActionBusy(true)
    error.setError(null)

    try {
        val response = repository.markAllNotificationsRead()
        // Keep existing read times; only unread items get the "read" marker.
        val updated = notifications.getNotifications().map { item ->
            item.copy(readAt = item.readAt ?: "read")
        }
        notifications.setNotifications(updated)
        // The count comes from the server response rather than being set to zero locally.
        unreadCount.setUnreadCount(response.unreadCount)
        onUnreadChanged(response.unreadCount)
    } catch (exception: Exception) {
        repository.handleFailure(
            onSessionExpired,
            error,
            exception,
            "Notifications could not be marked as read."
        )
    } finally {
        // Runs on success and failure alike, so a thrown request never leaves the action stuck
        // busy.
        actionBusy.setActionBusy(false)
    }
}
