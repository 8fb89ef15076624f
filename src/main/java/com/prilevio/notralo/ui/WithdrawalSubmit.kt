/*
 * Sends a withdrawal of the requested amount to the selected bank's code, reading account number,
 * name and PIN from Compose state at call time, and reflects progress in the shared busy and error
 * states.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.BankData
import com.prilevio.notralo.data.repository.AuthRepository

internal class WithdrawalSubmit(
    private val repository: AuthRepository,
    private val requested: Long,
    private val selected: BankData,
    private val completed: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val number: MutableState<String>,
    private val name: MutableState<String>,
    private val withdrawalPin: MutableState<String>
) {
    suspend operator fun invoke() {
        busy.value = true
        // Clears any earlier message so only this attempt's outcome shows.
        error.value = null
        // Failures from the completion callback are reported the same way as failed requests.
        try {
            repository.withdraw(
                requested,
                selected.code,
                number.value,
                name.value,
                withdrawalPin.value
            )
            completed()
        } catch (reason: Exception) {
            error.value = reason.message ?: "The request could not be submitted."
            // Busy is reset only here; on success it stays true while completed runs.
            busy.value = false
        }
    }
}
