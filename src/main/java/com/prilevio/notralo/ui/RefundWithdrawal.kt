/*
 * Submits a withdrawal refund, then reloads the displayed transaction; on any failure it still
 * tries a reload and then rethrows the original exception.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prilevio.notralo.data.api.RefundWithdrawalRequest
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun refundWithdrawal(
    repository: AuthRepository,
    request: RefundWithdrawalRequest,
    done: () -> Unit,
    data: MutableState<TransactionLookupData?>,
    updatedCallback: State<(TransactionLookupData) -> Unit>,
    syncError: MutableState<String?>
) {
    try {
        repository.refundWithdraw(request)
        // done runs only after refundWithdraw returns without throwing.
        done()
        // If this refresh throws, the catch block below runs refresh a second time.
        refresh(repository, data, updatedCallback, syncError)
    } catch (e: Exception) {
        // Bring the displayed state up to date, then report the original failure.
        runCatching { refresh(repository, data, updatedCallback, syncError) }
        throw e
    }
}
