/*
 * Asks the repository to extend one milestone by a number of days, then refreshes the lookup
 * state. The action name is fixed to request_extension, and days is passed through without checks.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.prilevio.notralo.data.api.LifecycleMilestoneData
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun requestMilestoneExtension(
    repository: AuthRepository,
    milestone: LifecycleMilestoneData,
    days: Int,
    data: MutableState<TransactionLookupData?>,
    updatedCallback: State<((TransactionLookupData) -> Unit)?>,
    syncError: MutableState<String?>
) {
    // Read before the call, so the request targets the lookup held in data at that moment.
    val transactionId = currentLookup(data).transactionId
    repository.milestoneAction(
        transactionId = transactionId,
        milestoneId = milestone.id,
        action = "request_extension",
        extensionDays = days
    )
    // Runs only if milestoneAction returns without throwing.
    refresh(repository, data, updatedCallback, syncError)
}
