/*
 * Renders one notification row in a lazy list: it picks the item at the index, builds a click
 * action tied to that item and to screen state shared with the caller, and hands both to the row
 * composable.
 */
package com.prilevio.notralo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.prilevio.notralo.data.api.NotificationItemData
import com.prilevio.notralo.data.repository.AuthRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the list and the screen state once, so a lazy list can invoke it for each index.
 */
class NotificationItemContent(
    private val items: List<NotificationItemData>,
    private val scope: CoroutineScope,
    private val repository: AuthRepository,
    private val onUnreadChanged: (Int) -> Unit,
    private val onSessionExpired: () -> Unit,
    private val actionBusy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notifications: MutableState<List<NotificationItemData>>,
    private val unreadCount: MutableIntState,
    private val selectedNotification: MutableState<NotificationItemData?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Keyed on the item, scope, repository and callbacks only; the state holders are not keys,
        // so the action keeps the ones it was first built with until a key changes.
        val onClick = remember(
            scope,
            item,
            repository,
            onUnreadChanged,
            onSessionExpired,
        ) {
            NotificationRowAction(
                scope = scope,
                item = item,
                repository = repository,
                onUnreadChanged = onUnreadChanged,
                actionBusy = actionBusy,
                error = error,
                notifications = notifications,
                unreadCount = unreadCount,
                selectedNotification = selectedNotification,
                onSessionExpired = onSessionExpired,
            )
        }
        NotificationInboxRow(
            item,
            onClick,
        )
    }
}
