/*
 * Performs a single transaction reload through refresh, passing the repository, displayed data,
 * update callback and sync-error holder through unchanged.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun refreshTransactionOnce(
    repository: AuthRepository,
    data: MutableState<TransactionLookupData?>,
    updatedCallback: State<(TransactionLookupData) -> Unit>,
    syncError: MutableState<String?>
) {
    refresh(repository, data, updatedCallback, syncError)
}
