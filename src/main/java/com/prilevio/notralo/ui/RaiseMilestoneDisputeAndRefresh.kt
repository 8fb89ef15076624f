/*
 * Sends a raise_dispute action for one milestone of the current transaction, carrying the reason,
 * category and requested outcome, then refreshes the shared lookup state.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prilevio.notralo.data.api.LifecycleMilestoneData
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun raiseMilestoneDisputeAndRefresh(
    repository: AuthRepository,
    milestone: LifecycleMilestoneData,
    reason: String,
    category: String,
    outcome: String,
    data: MutableState<TransactionLookupData?>,
    updatedCallback: State<(TransactionLookupData) -> Unit>,
    syncError: MutableState<String?>
) {
    repository.milestoneAction(
        currentLookup(data).transactionId,
        milestone.id,
        "raise_dispute",
        reason = reason,
        category = category,
        requestedOutcome = outcome
    )
    // Reached only when milestoneAction returns; if it throws, the exception propagates and no
    // refresh happens.
    TransactionLifecycle.refresh(repository, data, updatedCallback, syncError)
}
