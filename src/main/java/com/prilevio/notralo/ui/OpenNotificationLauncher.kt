package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.NotificationItemData
import com.prilevio.notralo.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements () -> Unit so an instance can be passed wherever a plain click callback is expected.
 * It binds one notification and all the state the open action needs.
 */
internal class OpenNotificationLauncher(
    private val scope: CoroutineScope,
    private val notification: NotificationItemData,
    private val repository: AuthRepository,
    private val onUnreadChanged: (Int) -> Unit,
    private val actionBusy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notifications: MutableState<List<NotificationItemData>>,
    private val unreadCount: MutableIntState,
    private val selectedNotification: MutableState<NotificationItemData?>,
    private val onSessionExpired: () -> Unit
) : () -> Unit {
    override fun invoke() {
        launchOpen()
    }

    fun launchOpen() {
        // Returns at once. Repeated invocations each launch a coroutine, and the busy check inside
        // the action drops all but the first while one is running.
        scope.launch {
            openNotificationAction(
                notification = notification,
                repository = repository,
                onUnreadChanged = onUnreadChanged,
                actionBusy = actionBusy,
                error = error,
                notifications = notifications,
                unreadCount = unreadCount,
                selectedNotification = selectedNotification,
                onSessionExpired = onSessionExpired
            )
        }
    }
}
