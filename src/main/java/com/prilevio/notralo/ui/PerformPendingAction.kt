/*
 * Runs a queued action against the repository, then reloads the lookup through refresh. A pending
 * action without a milestone goes to the whole transaction, otherwise to that milestone's id; both
 * branches use the transaction id from the current lookup.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun performPendingAction(
    pending: PendingAction,
    repository: AuthRepository,
    data: MutableState<TransactionLookupData?>,
    updatedCallback: State<((TransactionLookupData) -> Unit)?>,
    syncError: MutableState<String?>
) {
    // A null milestone marks a transaction-level action; the same action string is forwarded
    // unchanged in either branch.
    if (pending.milestone == null) {
        repository.transactionAction(currentLookup(data).transactionId, pending.action)
    } else {
        repository.milestoneAction(currentLookup(data).transactionId, pending.milestone.id, pending.action)
    }
    // Reached only after the repository call returns, so a thrown error skips the refresh.
    refresh(repository, data, updatedCallback, syncError)
}
