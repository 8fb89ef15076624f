/*
 * Submits a withdrawal of a pre-validated amount to the selected bank using the entered account
 * details and PIN, then hands control back through the completed callback.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.BankData
import com.prilevio.notralo.data.repository.AuthRepository

private suspend fun submitWithdrawal(
    repository: AuthRepository,
    validAmount: Long,
    selectedBank: BankData,
    completed: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    accountNumber: MutableState<String>,
    accountName: MutableState<String>,
    withdrawalPin: MutableState<String>
) {
    busy.value = true
    error.value = null
    try {
        // An exception here skips completed() and goes straight to the catch block.
        repository.withdraw(validAmount, selectedBank.code, accountNumber.value, accountName.value, withdrawalPin.value)
        // Busy is not reset on this path, so it stays true after completed() runs.
        completed()
    } catch (submitError: Exception) {
        error.value = submitError.message
        // Only the failure path clears busy, re-enabling input for another attempt.
        busy.value = false
    }
}
