package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.repository.AuthRepository

/**
 * Thin wrapper over TransactionLifecycle.refresh; it adds no handling of its own, so any
 * exception from the refresh reaches the caller.
 */
private suspend fun refreshTransactionLifecycle(
    repository: AuthRepository,
    data: MutableState<TransactionLookupData?>,
    updatedCallback: State<(TransactionLookupData) -> Unit>,
    syncError: MutableState<String?>
) {
    TransactionLifecycle.refresh(
        repository,
        data,
        updatedCallback,
        syncError
    )
}
