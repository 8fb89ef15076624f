/*
 * Runs the referral withdraw action through refreshMaster and stores the returned master. Busy is
 * shown and the old message cleared first; busy is always cleared in the finally block.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState

import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.data.repository.ProtectedHome

suspend fun referralWithdraw(
        repository: AuthRepository,
        busy: MutableState<Boolean>,
        message: MutableState<String?>,
        master: MutableState<ProtectedHome?>,
) {
    setReferralBusy(busy, true)
    setReferralMessage(message, null)
    try {
        setReferralMaster(master, repository.refreshMaster())
        // This text is set only when refreshMaster returns without throwing; otherwise the catch
        // shows the error message instead.
        setReferralMessage(message, "Withdrawal request submitted.")
    } catch (err: Exception) {
        setReferralMessage(message, err.message)
    } finally {
        setReferralBusy(busy, false)
    }
}
