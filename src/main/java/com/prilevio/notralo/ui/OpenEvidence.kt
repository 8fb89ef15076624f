/*
 * Downloads one evidence item into a private cache subdirectory and publishes the saved File
 * through target, reporting progress and failures through the loading and error states. Loading is
 * set before any work and cleared in finally, so it resets after success, failure or cancellation.
 */
package com.prilevio.notralo.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prilevio.notralo.data.api.DisputeEvidenceData
import com.prilevio.notralo.data.repository.AuthRepository
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openEvidence(
    context: Context,
    file: DisputeEvidenceData,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    repository: AuthRepository,
    target: MutableState<File?>
) {
    loading.value = true
    error.value = null
    try {
        // The mkdirs result is ignored because it is also false when the directory already exists;
        // the check below decides instead.
        val directory = File(context.cacheDir, "phase7-evidence").apply { mkdirs() }
        if (!directory.isDirectory || !directory.canWrite()) {
            throw IllegalStateException("Private evidence storage is unavailable.")
        }
        // Any unlisted or null MIME type falls back to jpg; for example, image/webp yields webp.
        val extension = when (file.mimeType) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            "application/pdf" -> "pdf"
            else -> "jpg"
        }
        // The file is named by evidence id, so reopening the same evidence overwrites the earlier
        // copy.
        val output = File(directory, "${file.id}.$extension")
        // The network read and file write run on the IO dispatcher, and both use blocks close the
        // body and the stream even when copying throws.
        withContext(Dispatchers.IO) {
            repository.downloadEvidence(file.id).use { body ->
                FileOutputStream(output).use { stream -> body.byteStream().copyTo(stream) }
            }
        }
        // A zero-length result counts as a failure, so target is never set to an empty file.
        if (!output.isFile || output.length() <= 0L) {
            throw IllegalStateException("The downloaded evidence file is empty.")
        }
        target.value = output
    } catch (exception: Exception) {
        // A cancelled caller (the screen left) stays cancelled; any other failure, including
        // storage and empty-file checks, surfaces as a message; target keeps its previous value.
        if (exception is CancellationException) throw exception
        error.value = exception.message ?: "Unable to open this private evidence."
    } finally {
        loading.value = false
    }
}
