/*
 * Submits a refund withdrawal, runs done, then resyncs the transaction state; on failure it still
 * attempts a resync, ignores that resync's own failure and rethrows the original exception.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prilevio.notralo.data.api.RefundWithdrawalRequest
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.repository.AuthRepository

private suspend fun refundWithdrawalAndRefresh(
    repository: AuthRepository,
    request: RefundWithdrawalRequest,
    done: () -> Unit,
    data: MutableState<TransactionLookupData?>,
    updatedCallback: State<(TransactionLookupData) -> Unit>,
    syncError: MutableState<String?>
) {
    try {
        repository.refundWithdraw(request)
        done()
        // If this refresh throws, the catch block runs it once more before rethrowing.
        TransactionLifecycle.refresh(repository, data, updatedCallback, syncError)
    } catch (e: Exception) {
        // Still try to resync the screen, but report the original failure
        runCatching {
            TransactionLifecycle.refresh(repository, data, updatedCallback, syncError)
        }
        throw e
    }
}
