/*
 * Sends a raise_dispute action against the whole current transaction, with no milestone id, then
 * refreshes the shared lookup state through TransactionLifecycle.refresh.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun raiseTransactionDisputeAndRefresh(
    repository: AuthRepository,
    reason: String,
    category: String,
    outcome: String,
    data: MutableState<TransactionLookupData?>,
    updatedCallback: State<(TransactionLookupData) -> Unit>,
    syncError: MutableState<String?>
) {
    // If this call throws, the refresh below is skipped and the exception reaches the caller.
    repository.transactionAction(
        currentLookup(data).transactionId,
        "raise_dispute",
        reason = reason,
        category = category,
        requestedOutcome = outcome
    )
    TransactionLifecycle.refresh(repository, data, updatedCallback, syncError)
}
