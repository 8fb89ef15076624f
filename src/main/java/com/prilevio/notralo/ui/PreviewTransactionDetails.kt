/*
 * Asks the repository to preview a transaction request and, when that succeeds, moves the creation
 * flow to the review step, reporting failures through the error state.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState

import com.prilevio.notralo.data.api.TransactionCreateRequest
import com.prilevio.notralo.data.api.TransactionPreviewData
import com.prilevio.notralo.data.repository.AuthRepository

internal suspend fun previewTransactionDetails(
    request: TransactionCreateRequest,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    pendingRequest: MutableState<TransactionCreateRequest?>,
    preview: MutableState<TransactionPreviewData?>,
    step: MutableState<CreationStep>,
) {
    busy.value = true
    error.value = null
    try {
        // Stored before the preview call, so the request stays recorded even if previewing throws.
        pendingRequest.value = request
        preview.value = repository.previewTransaction(request)
        step.value = CreationStep.REVIEW
    } catch (e: Exception) {
        error.value = e.message ?: "The transaction details could not be checked."
    } finally {
        busy.value = false
    }
}
