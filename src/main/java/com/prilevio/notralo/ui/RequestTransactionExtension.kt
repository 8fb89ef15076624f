/*
 * Requests an extension for the whole transaction rather than one milestone, then refreshes the
 * lookup state; unlike the milestone variant, days comes last in the parameters.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun requestTransactionExtension(
    repository: AuthRepository,
    data: MutableState<TransactionLookupData?>,
    updatedCallback: State<((TransactionLookupData) -> Unit)?>,
    syncError: MutableState<String?>,
    days: Int
) {
    // No milestone id is sent, and extensionDays is forwarded as given, with no range check here.
    repository.transactionAction(
        transactionId = currentLookup(data).transactionId,
        action = "request_extension",
        extensionDays = days
    )
    refresh(repository, data, updatedCallback, syncError)
}
