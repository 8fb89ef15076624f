/*
 * Loads the next page of notifications and writes it into the caller's Compose state, passing any
 * failure to the supplied handler.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.prilevio.notralo.data.api.NotificationItemData
import com.prilevio.notralo.data.repository.AuthRepository

// merge and handleFailure are the inbox screen's local helpers.
internal suspend fun loadMoreNotifications(
    repository: AuthRepository,
    offset: Int,
    onUnreadChanged: (Int) -> Unit,
    loadingMore: MutableState<Boolean>,
    error: MutableState<String?>,
    nextOffset: MutableState<Int?>,
    unreadCount: MutableIntState,
    merge: (List<NotificationItemData>, Boolean) -> Unit,
    handleFailure: (Exception, String) -> Unit,
) {
    // Set before the request so the UI shows progress and any earlier error is cleared.
    loadingMore.value = true
    error.value = null
    try {
        // Page size is fixed at 30, starting from the given offset.
        val page = repository.notifications(30, offset)
        merge(page.notifications, false)
        nextOffset.value = page.nextOffset
        unreadCount.intValue = page.unreadCount
        onUnreadChanged(page.unreadCount)
    } catch (exception: Exception) {
        handleFailure(exception, "More notifications could not be loaded.")
    } finally {
        // Clears the loading flag after both success and failure.
        loadingMore.value = false
    }
}
