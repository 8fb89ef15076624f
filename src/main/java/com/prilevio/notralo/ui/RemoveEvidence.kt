/*
 * Deletes evidence on the server, then clears the confirmation flag and the local copy in target
 * before running onDeleted, wrapping the attempt in the loading and error states.
 */
package com.prilevio.notralo.ui

import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.DisputeEvidenceData
import com.prilevio.notralo.data.repository.AuthRepository
import java.io.File

suspend fun removeEvidence(
    repository: AuthRepository,
    file: DisputeEvidenceData,
    onDeleted: suspend () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    confirmDelete: MutableState<Boolean>,
    target: MutableState<File?>
) {
    loading.value = true
    error.value = null
    try {
        // If this throws, the confirmation flag, the local file and target stay unchanged, and
        // only error is set.
        repository.deleteEvidence(file.id)
        confirmDelete.value = false
        // The delete result is ignored, so a leftover file does not block the steps that follow.
        target.value?.delete()
        target.value = null
        onDeleted()
    } catch (exception: Exception) {
        error.value = exception.message ?: "Unable to remove this evidence."
    } finally {
        loading.value = false
    }
}
