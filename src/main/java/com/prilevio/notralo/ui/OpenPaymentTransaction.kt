/*
 * Opens the payment view for a created transaction, looking it up by id through the repository and
 * writing the outcome into caller-owned Compose state.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState

import com.prilevio.notralo.data.api.TransactionCreateData
import com.prilevio.notralo.data.api.TransactionLookupData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun openPaymentTransaction(
    repository: AuthRepository,
    created: TransactionCreateData,
    openingPayment: MutableState<Boolean>,
    createdError: MutableState<String?>,
    paymentTransaction: MutableState<TransactionLookupData?>,
) {
    openingPayment.value = true
    createdError.value = null
    try {
        paymentTransaction.value = repository.openMasterTransaction(created.transactionId).data
    } catch (e: Exception) {
        createdError.value = e.message ?: "The payment screen could not be opened."
    } finally {
        // Runs in finally so the opening flag drops on both success and failure.
        openingPayment.value = false
    }
}
