/*
 * Reloads the active transaction from the repository into the given state, then clears the payment
 * flag.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun refreshActiveTransaction(
    repository: AuthRepository,
    activeTransaction: MutableState<TransactionLookupData?>,
    showPayment: MutableState<Boolean>,
) {
    // Only the data field of the refresh result is stored; showPayment is reset only after this
    // succeeds.
    setActiveTransaction(activeTransaction, repository.refreshTransaction().data)
    setShowPayment(showPayment, false)
}
