/*
 * Creates a transaction through the repository under a caller-supplied idempotency key, publishing
 * the result or an error message and toggling the busy flag around the call.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState

import com.prilevio.notralo.data.api.TransactionCreateData
import com.prilevio.notralo.data.api.TransactionCreateRequest
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun submitTransaction(
    repository: AuthRepository,
    request: TransactionCreateRequest,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    idempotencyKey: MutableState<String?>,
    result: MutableState<TransactionCreateData?>,
) {
    busy.value = true
    error.value = null
    try {
        // A null key makes !! throw, which the catch below reports as an error rather than letting
        // it escape.
        val key = idempotencyKey.value!!
        result.value = repository.createTransaction(key, request)
    } catch (e: Exception) {
        error.value =
            e.message ?: "The transaction could not be created. Retry with the same details."
    } finally {
        busy.value = false
    }
}
