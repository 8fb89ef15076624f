/*
 * Lets a dispute's parties list, upload, view and remove evidence files. An upload reads the
 * picked content into memory and wraps it in EvidenceRequestBody, so writing the multipart part
 * produces a progress percent while the repository sends it. Opening hands the chosen entry to
 * openEvidence along with the target holder, and EvidenceViewer shows whatever File is in target,
 * as PDF pages or as a decoded image. The caller's loading state is raised during uploads, passed
 * to opening and removing, and disables the Open, Add and Remove buttons.
 */
package com.prilevio.notralo.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilevio.notralo.data.api.DisputeEvidenceData
import com.prilevio.notralo.data.api.WorkflowDispute
import com.prilevio.notralo.data.repository.AuthRepository
import com.prilevio.notralo.ui.theme.NotraloNavy
import com.prilevio.notralo.ui.theme.NotraloText
import java.io.File
import java.net.URLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink

/** One rendered page of a PDF evidence file, with the file's page count. */
internal class EvidencePage(val bitmap: Bitmap, val index: Int, val count: Int)

/**
 * Opens the file read-only and renders page index onto a white ARGB_8888 bitmap twice the page's
 * size in points, then returns it with the document's page count. The descriptor, renderer and
 * page are all closed by use before returning; only the bitmap outlives the call, and the caller
 * owns it. Example: a 612 x 792 page gives a 1224 x 1584 bitmap, 7,755,264 bytes at 4 bytes per
 * pixel.
 */
internal fun renderPdfPage(target: File, index: Int): EvidencePage =
    ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            renderer.openPage(index).use { page ->
                val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                // PDF pages are transparent where nothing is drawn; paper is white.
                bitmap.eraseColor(android.graphics.Color.WHITE)
                // A null clip and a null transform scale the whole page to fill the bitmap, so
                // doubling the bitmap doubles the rendered resolution.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                EvidencePage(bitmap, index, renderer.pageCount)
            }
        }
    }

/**
 * The picked file's bytes as a request body that reports how much of it has been written, in
 * percent.
 */
private class EvidenceRequestBody(
    private val bytes: ByteArray,
    private val type: MediaType?,
    private val onProgress: (Int) -> Unit,
) : RequestBody() {
    override fun contentType() = type
    /**
     * The exact size lets the multipart body that wraps this part report a known total length; it
     * matches what writeTo writes.
     */
    override fun contentLength() = bytes.size.toLong()
    /**
     * Writes in 8192-byte slices and reports the cumulative percent after each slice. Example:
     * 20,000 bytes go out as 8192, 8192 and 3616, reporting 40, 81 and 100 by integer division. An
     * empty array writes nothing and reports nothing. Each call starts again from sent = 0.
     */
    override fun writeTo(sink: BufferedSink) {
        var sent = 0
        while (sent < bytes.size) {
            val count = minOf(8192, bytes.size - sent)
            sink.write(bytes, sent, count)
            sent += count
            // onProgress runs on the thread that writes the body, which is not necessarily the
            // main thread.
            onProgress(sent * 100 / bytes.size)
        }
    }
}

/**
 * The evidence of one dispute: the list, adding a file (the system picker, then the upload with its
 * progress), opening one (images decoded, PDFs page by page) and removing the caller's own.
 * loading is the screen's outside-busy flag, so refreshes wait while evidence moves.
 */
@Composable
internal fun DisputeEvidenceSection(
    repository: AuthRepository,
    transactionId: String,
    role: String,
    dispute: WorkflowDispute,
    evidence: List<DisputeEvidenceData>,
    loading: MutableState<Boolean>,
    onChanged: suspend () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The latest failure message, shown under the list; each new upload clears it first.
    val error = remember { mutableStateOf<String?>(null) }
    // Percent from 0 to 100 written by the current upload; it is reset to 0 when each upload
    // starts.
    val progress = remember { mutableIntStateOf(0) }
    // Local to this section, unlike loading; it only controls whether the progress bar and its
    // text appear.
    var uploading by remember { mutableStateOf(false) }
    // The downloaded file being viewed. It is handed to openEvidence and removeEvidence, and the
    // viewer appears only when both it and opened are set.
    val target = remember { mutableStateOf<File?>(null) }
    // The entry chosen with Open, set before its download starts; it supplies the viewer's mime
    // type and the delete dialog's file.
    var opened by remember { mutableStateOf<DisputeEvidenceData?>(null) }
    // Kept as a MutableState object, not a delegated var, so it can be passed to removeEvidence.
    val confirmDelete = remember { mutableStateOf(false) }

    // GetContent yields null when the user backs out of the picker, so no upload starts and no
    // flag changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Raised before any work so the Open, Add and Remove buttons disable; the finally
            // block lowers it again after success and failure alike.
            loading.value = true
            uploading = true
            error.value = null
            progress.intValue = 0
            try {
                val resolver = context.contentResolver
                // The name falls back in order: the provider's display name, then the Uri's last
                // path segment, then "evidence". A cursor with no first row counts as no name.
                val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
                    ?: uri.lastPathSegment ?: "evidence"
                // The provider's type wins; otherwise it is guessed from the name's extension. If
                // that is also null, the part has no content type.
                val type = resolver.getType(uri) ?: URLConnection.guessContentTypeFromName(name)
                // Reads the whole file into memory on the IO dispatcher; a null stream turns into
                // an exception through !!, which the catch below reports.
                val bytes = withContext(Dispatchers.IO) { resolver.openInputStream(uri)!!.use { it.readBytes() } }
                // Each progress callback launches a coroutine in this composition's scope, using
                // the block that evidenceUploadBody builds from the percent and the progress
                // state.
                val body = EvidenceRequestBody(bytes, type?.toMediaTypeOrNull()) { percent ->
                    scope.launch(block = evidenceUploadBody(percent, progress))
                }
                // The form field is "evidence" and carries the resolved name; onChanged runs only
                // after uploadEvidence returns without throwing.
                repository.uploadEvidence(transactionId, dispute.id, MultipartBody.Part.createFormData("evidence", name, body))
                onChanged()
            } catch (exception: Exception) {
                // Shows the exception's message when it has one, otherwise the fixed fallback
                // text.
                error.value = exception.message ?: "Unable to upload this evidence."
            } finally {
                uploading = false
                loading.value = false
            }
        }
    }

    Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Evidence for ${dispute.id}", fontWeight = FontWeight.Bold, color = NotraloNavy)
            if (evidence.isEmpty()) Text("No evidence yet.", style = MaterialTheme.typography.bodySmall)
            evidence.forEach { file ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Column(Modifier.weight(1f)) {
                        Text(file.originalName, color = NotraloText)
                        Text(
                            "${file.uploadedByRole} · ${file.fileSize / 1024 + 1} KB · ${file.createdAt}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Open records the entry first, then calls openEvidence in a coroutine,
                    // passing target, loading and error as state holders rather than values.
                    TextButton(onClick = {
                        opened = file
                        scope.launch { openEvidence(context, file, loading, error, repository, target) }
                    }, enabled = !loading.value) { Text("Open") }
                }
            }
            // Only an open dispute takes new evidence.
            if (dispute.status == "open") {
                OutlinedButton(onClick = { picker.launch("*/*") }, enabled = !loading.value) { Text("Add evidence") }
            }
            if (uploading) {
                // The bar takes a fraction from 0 to 1, so the stored percent is divided by 100f:
                // 45 becomes 0.45.
                LinearProgressIndicator(progress = { progress.intValue / 100f }, modifier = Modifier.fillMaxWidth())
                Text("Uploading ${progress.intValue}%", style = MaterialTheme.typography.bodySmall)
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            val file = target.value
            val shown = opened
            // The viewer needs both a downloaded file and its entry, because the entry's mime type
            // chooses between PDF rendering and image decoding.
            if (file != null && shown != null) {
                EvidenceViewer(file, shown.mimeType)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Close clears both holders, which takes the viewer out of composition.
                    TextButton(onClick = { target.value = null; opened = null }) { Text("Close") }
                    // Removal is offered only while the dispute is still open.
                    if (shown.uploadedByRole == role && dispute.status == "open") {
                        TextButton(onClick = { confirmDelete.value = true }, enabled = !loading.value) { Text("Remove") }
                    }
                }
            }
        }
    }

    // The dialog also needs an opened entry; if opened is null while confirmDelete is set, nothing
    // is shown.
    if (confirmDelete.value) {
        opened?.let { file ->
            AlertDialog(
                onDismissRequest = { confirmDelete.value = false },
                title = { Text("Remove evidence") },
                text = { Text("Remove \"${file.originalName}\" from this dispute?") },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch {
                            // The callback given to removeEvidence clears opened and then
                            // refreshes through onChanged.
                            removeEvidence(repository, file, { opened = null; onChanged() }, loading, error, confirmDelete, target)
                        }
                    }, enabled = !loading.value) { Text("Remove") }
                },
                dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") } },
            )
        }
    }
}

/**
 * Shows a downloaded evidence file: a PDF one page at a time, anything else decoded as an image.
 * The bitmaps are recycled when the viewer leaves or shows another page.
 */
@Composable
private fun EvidenceViewer(file: File, mimeType: String) {
    // All four states are keyed on file, so a different file starts again at page 0 with no page,
    // no image and no failure.
    var index by remember(file) { mutableIntStateOf(0) }
    var page by remember(file) { mutableStateOf<EvidencePage?>(null) }
    var image by remember(file) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(file) { mutableStateOf(false) }
    // Reruns when the file or the page index changes. Compose cancels the previous run first, so
    // only the latest request assigns page or image.
    LaunchedEffect(file, index) {
        try {
            // Only the exact type "application/pdf" is rendered as pages; every other type is
            // tried as an image.
            if (mimeType == "application/pdf") {
                page = withContext(Dispatchers.IO) { loadPdfPage(file, index) }
            } else {
                image = withContext(Dispatchers.IO) { decodeEvidenceImage(file) }
                // A null decode result marks a failure without throwing.
                failed = image == null
            }
        } catch (exception: Exception) {
            // Any exception only sets failed; page and image keep whatever they last held.
            failed = true
        }
    }
    // The keys are the bitmaps themselves, so each change disposes the effect built for the
    // previous pair, and EvidenceBitmapDisposer receives that pair's bitmaps.
    DisposableEffect(page, image) { EvidenceBitmapDisposer(page?.bitmap, image) }
    if (failed) Text("This file cannot be shown here.", color = MaterialTheme.colorScheme.error)
    image?.let { Image(it.asImageBitmap(), contentDescription = file.name, modifier = Modifier.fillMaxWidth()) }
    page?.let { shown ->
        Image(shown.bitmap.asImageBitmap(), contentDescription = "Page ${shown.index + 1}", modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The limits come from the loaded page, not from index. With 5 pages, Previous is off
            // on page 1 (index 0) and Next is off on page 5 (index 4).
            TextButton(onClick = { index-- }, enabled = shown.index > 0) { Text("Previous") }
            Text("Page ${shown.index + 1} of ${shown.count}", modifier = Modifier.padding(top = 12.dp))
            TextButton(onClick = { index++ }, enabled = shown.index < shown.count - 1) { Text("Next") }
        }
    }
}
