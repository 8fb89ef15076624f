package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.NotificationItemData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun openNotificationAction(
    notification: NotificationItemData,
    repository: AuthRepository,
    onUnreadChanged: (Int) -> Unit,
    actionBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    notifications: MutableState<List<NotificationItemData>>,
    unreadCount: MutableIntState,
    selectedNotification: MutableState<NotificationItemData?>,
    onSessionExpired: () -> Unit
) {
    // Ignores the tap while another action is running, so a double tap cannot send two requests.
    if (actionBusy.isActionBusy()) return

    actionBusy.setActionBusy(true)
    error.setError(null)

    try {
        // Only unread items cost a request. Already read items open directly with their stored
        // read time.
        if (notification.readAt == null) {
            val response = repository.markNotificationsRead(listOf(notification.id))
            val updated = notification.copy(readAt = "read")
            // Local state changes only after the request returns. A failure leaves the item unread
            // and nothing selected.
            val nextNotifications = notifications.getNotifications().map { existing ->
                if (existing.id == notification.id) updated else existing
            }

            notifications.setNotifications(nextNotifications)
            // Uses the server's count, not a local decrement, so concurrent changes elsewhere are
            // reflected.
            unreadCount.setUnreadCount(response.unreadCount)
            onUnreadChanged(response.unreadCount)
            selectedNotification.setSelectedNotification(updated)
        } else {
            selectedNotification.setSelectedNotification(notification)
        }
    } catch (exception: Exception) {
        repository.handleFailure(
            onSessionExpired,
            error,
            exception,
            "This notification could not be opened."
        )
    } finally {
        actionBusy.setActionBusy(false)
    }
}
