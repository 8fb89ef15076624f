/*
 * Opens a transaction by id and stores only its data part as the active transaction.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun openTransaction(
    repository: AuthRepository,
    id: String,
    activeTransaction: MutableState<TransactionLookupData?>
) {
    // The state is written only after the call returns, so a failure leaves the previous
    // transaction.
    activeTransaction.value = repository.openMasterTransaction(id).data
}
