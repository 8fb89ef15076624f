/*
 * Sends a withdrawal PIN to the repository, updating an existing PIN or setting a first one, and
 * reports progress and failure through the caller's Compose state.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun submitWithdrawalPin(
    hasPin: Boolean,
    repository: AuthRepository,
    completed: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    current: MutableState<String>,
    next: MutableState<String>,
    confirm: MutableState<String>,
) {
    busy.value = true
    error.value = null
    try {
        if (hasPin) {
            repository.updateWithdrawalPin(current.value, next.value, confirm.value)
        } else {
            repository.setWithdrawalPin(next.value, confirm.value)
        }
        completed()
    } catch (e: Exception) {
        error.value = e.message
        // Busy is cleared only on failure so the form can be retried; after success it stays true.
        busy.value = false
    }
}
