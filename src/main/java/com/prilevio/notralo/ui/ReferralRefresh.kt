/*
 * Reloads the master ProtectedHome from the repository. It shows busy and clears any old message
 * first, stores a failure's message, and always clears busy in the finally block.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState

import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

suspend fun referralRefresh(
        repository: AuthRepository,
        busy: MutableState<Boolean>,
        message: MutableState<String?>,
        master: MutableState<ProtectedHome?>,
) {
    setReferralBusy(busy, true)
    // Clearing the message first keeps an earlier error from staying visible after a successful
    // refresh.
    setReferralMessage(message, null)
    try {
        setReferralMaster(master, repository.refreshMaster())
    } catch (err: Exception) {
        setReferralMessage(message, err.message)
    } finally {
        setReferralBusy(busy, false)
    }
}
