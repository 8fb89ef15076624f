/*
 * Reloads the transaction after a submit by delegating straight to refresh with the same
 * arguments, and any exception refresh throws reaches the caller.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun refreshTransactionAfterSubmit(
    repository: AuthRepository,
    data: MutableState<TransactionLookupData?>,
    updatedCallback: State<(TransactionLookupData) -> Unit>,
    syncError: MutableState<String?>
) {
    refresh(repository, data, updatedCallback, syncError)
}
